/*
 * Implements IPartnerClient over HTTP by building request URLs with ApiUrls and calling the
 * inherited json helper, which maps each response onto the DTO type named in its TypeReference.
 * The json, client and serverUrl fields come from AbstractAppClient, so each constructor only
 * forwards its arguments to the matching superclass constructor. The two POST calls wrap failures
 * in RuntimeException, the GET calls let them propagate, and downloadZip streams a response body
 * straight into a local file.
 */
package cc.catalysts.eeuro.client;

import cc.catalysts.cp.plugin.http.json.JsonHttpClient;
import cc.catalysts.cp.shared.client.android.AbstractAppClient;
import cc.catalysts.eeuro.shared.api.IPartnerClient;
import cc.catalysts.eeuro.shared.entities.ChargingCodeMobileDto;
import cc.catalysts.eeuro.shared.entities.CheckQrCodeResponseDto;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersDto;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersResponseDto;
import cc.catalysts.eeuro.shared.resources.ApiUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.type.TypeReference;

class PartnerHttpClient extends AbstractAppClient implements IPartnerClient {


	/**
	 * Takes an already built JsonHttpClient; ClientFactory does not use this variant.
	 */
	public PartnerHttpClient(JsonHttpClient httpClient, String serverUrl) {
        super(httpClient, serverUrl);
    }

	public PartnerHttpClient(String serverUrl, String userName, String password, boolean shouldIgnoreServerCertificates) {
        super(serverUrl, userName, password, shouldIgnoreServerCertificates);
    }

	public PartnerHttpClient(String serverUrl, boolean shouldIgnoreServerCertificates) {
        super(serverUrl, shouldIgnoreServerCertificates);
    }

    @Override
    public RedeemVouchersResponseDto redeemVouchers(RedeemVouchersDto vouchers) {
        try {
            // The empty anonymous TypeReference subclass keeps the generic result type available
            // at run time for Jackson. Any failure is rethrown unchecked because the interface
            // method declares no exceptions.
            return json.executeJsonPost(ApiUrls.redeemVouchers(), vouchers, new TypeReference<RedeemVouchersResponseDto>() {
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CheckQrCodeResponseDto checkQrCode(long issuerId, long partnerId, String qrcode) throws Exception {
        return json.httpGet(ApiUrls.checkQrcode(issuerId, partnerId, qrcode), new TypeReference<CheckQrCodeResponseDto>() {});
    }
    
    @Override
    public void downloadZip(String path, String saveTo) throws IOException {
		// The path is concatenated onto serverUrl with nothing inserted, so any separating slash
		// must come from one of the two strings.
		HttpGet httpget = new HttpGet(serverUrl + path);
    	HttpResponse response = client.execute(httpget);
		HttpEntity entity = response.getEntity();

		// With no response entity the method returns without creating or touching the file.
		if (entity != null) {
			// An existing file at saveTo is overwritten. Both streams are closed also when read or
			// write throws.
			try (InputStream is = entity.getContent(); FileOutputStream fos = new FileOutputStream(new File(saveTo))) {
	            // Copies one byte per read until read returns -1 at end of stream.
	            for(;;) {
	                int inByte = is.read();
	                if(inByte == -1)
	                    break;
	                fos.write(inByte);
	            }
			}
		}
    }

    @Override
    public boolean checkBranchBelongsToIssuer(long issuerId, long partnerId, long branchId) throws Exception {
        // Unboxing with booleanValue means a null deserialized result surfaces as a
        // NullPointerException.
        return json
                .httpGet(ApiUrls.checkBranchBelongsToIssuer(issuerId, partnerId, branchId),
                        new TypeReference<Boolean>() {
                        }).booleanValue();
    }

	@Override
	public RedeemVouchersResponseDto issuerCharge(ChargingCodeMobileDto chargingCodeMobileDto) {
		try {
            return json.executeJsonPost(ApiUrls.issuerCharge(), chargingCodeMobileDto, new TypeReference<RedeemVouchersResponseDto>() {
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

}
