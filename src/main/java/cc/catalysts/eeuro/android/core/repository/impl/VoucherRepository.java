/*
 * Keeps one set of vouchers to redeem in memory, either created empty for an issuer and user or
 * read from JSON. Only one set can exist at a time: create and load throw while one is held, until
 * unload clears it. saveVoucher appends a voucher and writes the whole set as JSON to the given
 * stream.
 */
package cc.catalysts.eeuro.android.core.repository.impl;

import cc.catalysts.eeuro.android.core.repository.IVoucherRepository;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersDto;
import cc.catalysts.eeuro.shared.entities.VoucherDto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class VoucherRepository implements IVoucherRepository {
    /**
     * Null means nothing loaded or created; getRedeemVouchers and saveVoucher throw while it is
     * null.
     */
    private RedeemVouchersDto redeem = null;


    @Override
    public RedeemVouchersDto getRedeemVouchers() {
        if (redeem == null)
            throw new IllegalStateException("redeem vouchers not yet loaded or created");
        return redeem;
    }


    @Override
    public RedeemVouchersDto createNewRedeemVouchers(long issuerId, String userName, String userPassword) {
        if (redeem != null)
            throw new IllegalStateException("redeem vouchers already loaded or created");

        redeem = new RedeemVouchersDto();
        redeem.setIssuerId(issuerId);
        redeem.setUsername(userName);
        redeem.setPassword(userPassword);
        
        return redeem;
    }


    @Override
    public RedeemVouchersDto loadFromData(FileInputStream jsonInputSteam) throws IllegalStateException, IOException {
        if (redeem != null)
            throw new IllegalStateException("redeem vouchers already loaded or created");
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // If reading throws, redeem stays null, so the load can be retried.
            redeem = mapper.readValue(jsonInputSteam, new TypeReference<RedeemVouchersDto>() {
            });
        }
        catch (IOException ex) {
            throw new IOException("vouchers could not be loaded", ex);
        }

        return redeem;
    }

    @Override
    public void unload() {
        redeem = null;
    }
    
    
    @Override
    public boolean saveVoucher(VoucherDto voucher, OutputStream jsonOutputSteam) {
        boolean r = false;
        if (redeem == null)
            throw new IllegalStateException("redeem vouchers not yet loaded or created");
        
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            List<VoucherDto> vouchers = redeem.getVouchers();
            // A null list is replaced by a new one stored on the set, so later saves append to it.
            if (vouchers == null) {
            	vouchers = new ArrayList<VoucherDto>();
            	redeem.setVouchers(vouchers);
            }
            
            // The voucher joins the in-memory set before writing, so it stays there even when
            // writing fails and false is returned.
            vouchers.add(voucher);
            mapper.writeValue(jsonOutputSteam, redeem);
            // The stream is closed here only after a successful write; after an IOException it is
            // left open.
            jsonOutputSteam.close();
            r = true;
        }
        catch (IOException ex) {
        }

        return r;
    }
    
    
    
}
