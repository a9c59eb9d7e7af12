/*
 * Builds and drives the app's home screen: a grid of buttons that open feature screens, an account
 * bar with the user's balance, a news badge, top and bottom banners, and a title bar with an info
 * button and either a QR scan or a filter button. onCreate styles and shows or hides each element
 * from issuer settings, resources and assets. While resumed, the activity registers a Handler with
 * the application, so account, news and voucher messages reach handleMessage and refresh the
 * matching views. Clicks go through one onClick switch; grid buttons fall through to
 * startButtonActivity, which looks up the target class by index in two parallel arrays.
 */
package cc.catalysts.eeuro.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.activity.CpActivity;
import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.util.NotificationUtil;
import cc.catalysts.cp.android.view.Banner;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.activity.advantages.AdvantagesActivity;
import cc.catalysts.eeuro.android.activity.qr.QrScanActivity;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.util.ICheckQrScanResult;
import cc.catalysts.eeuro.android.util.PartnerBranch;
import cc.catalysts.eeuro.android.view.TitleBar;

import com.google.zxing.integration.android.IntentIntegrator;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

public class EeuroMainActivity extends
        CpActivity<EeuroApplication> implements View.OnClickListener,
        Handler.Callback, ICheckQrScanResult {

    /**
     * Tag value that marks a grid button whose background keeps its layout color instead of taking
     * the issuer color.
     */
    private static final String TAG_BTN_FIXED = "fixed";

    /**
     * id's of main activity buttons
     */
    private final int[] btnIds = {
            R.id.mainBtnAdvantages, R.id.mainBtnEnvironment,
            R.id.mainBtnAR, R.id.mainBtnNews, R.id.mainBtnSettings,
            R.id.mainBtnOverall, R.id.mainBtnAdvantagesVoucher,
            R.id.mainBtnAdvantagesCharge,
            R.id.mainBtnCustomerCard
    };

    /**
     * activities for buttons
     */
    private final Class<?>[] activities = {
            AdvantagesActivity.class, null /* environment class */,
            CameraARActivity.class, EeuroNewsActivity.class,
            SettingsActivity.class, GeneralActivity.class,
            null // mainBtnAdvantagesVoucher handled different
            , IssuerChargeActivity.class, IssuerCustomerCardActivity.class
    };
    /**
     * Filled in onCreate only after the app is loaded; updateAccountBar resizes and rewrites it.
     */
    private TextView textViewAccount;
    /**
     * Set only when the title's right button shows the filter icon, so refreshFilterButton leaves
     * a QR icon alone.
     */
    private boolean filterButton;
    private TitleBar title;
    private TextView newsCount;

    /**
     * The environment screen is looked up by name, so the app still builds and runs when that
     * class is absent; activities[1] then stays null and its button shows a "not available" dialog
     * instead.
     */
    public EeuroMainActivity() {
        super(EeuroApplication.class);
        try {
            activities[1] = Class.forName("cc.catalysts.eeuro.android.activity.environment.EnvironmentActivity");
        } catch (ClassNotFoundException e) {
            // environment activity not available
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without loaded app data, the activity stops here with no layout; newsCount stays null,
        // which onResume checks before touching the voucher button.
        if (!app.isLoaded()) {
            return;
        }

        NotificationUtil.clearAppNotifications(this);
        setContentView(R.layout.activity_main);

        // Issuers without a currency have no balance to show, so the account bar is hidden for
        // them.
        findViewById(R.id.main_accountbar).setVisibility(!app.getIssuer().getWithoutCurrency() ? View.VISIBLE : View.GONE);

        // change advantages button text
        final View advBtn = findViewById(R.id.mainBtnAdvantages);
        // Label choice: a no-currency issuer gets its own text; an issuer with a separate voucher
        // list gets a label holding its plural currency name; all others get the default label.
        if (advBtn instanceof TextView) {
            if (app.getIssuer().getWithoutCurrency()) {
                ((TextView) advBtn).setText(R.string.textAdvantagesBf);
            } else if (app.getIssuer().getShowVouchersOnSeparateList()) {
                ((TextView) advBtn).setText(getApplicationContext().getString(R.string.textAdvantagesCurrency, app.getIssuer().getCurrencyPlural()));
            } else {
                ((TextView) advBtn).setText(R.string.textAdvantages);
            }
        }

        /* setup accountbar */
        textViewAccount = (TextView) findViewById(R.id.main_text_account);

        // The social buttons exist only in some layouts, so each listener is attached only if the
        // view was found.
        View imgButton = findViewById(R.id.main_button_fb);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.main_button_yt);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        title = (TitleBar) findViewById(R.id.mainTitle);

        //setting title for main page titlebar, if none is set in String ressource take appName from issuer
        String titleText = getString(R.string.title_main_activity);
        // An empty title resource means the issuer's app name is used instead.
        if (null != titleText && !titleText.isEmpty()) {
            title.setTitleText(Html.fromHtml(titleText));
        } else {
            title.setTitleText(app.getIssuer().getAppName());
        }

        title.setLeftButton(TitleBar.BTN_INFO);

        // The QR button wins over the filter button; only one right-hand button is set up.
        if (hasQrButton()) {
            title.setRightButton(TitleBar.BTN_CUSTOM);
            title.getRightButton().setImageResource(R.drawable.qr_icon);
        } else if (hasFilterButton()) {
            filterButton = true;
            title.setRightButton(TitleBar.BTN_CUSTOM);
            refreshFilterButton();
        }
        title.setButtonListener(this);

        // initialize top banner
        View logo = findViewById(R.id.main_logo_banner);
        logo.setOnClickListener(this);

        // hide logo reserved space when top logo should be hidden
        if (logo instanceof Banner) {
            // The banner image is read from the app's assets; if it can't be decoded into a
            // Drawable, the banner is hidden so it takes no space.
            InputStream logoStream = app.getAssetStream("export/logoTop.png");
            Drawable logoDrawable = Drawable.createFromStream(logoStream, null);
            IOUtils.closeQuietly(logoStream);
            if (logoDrawable != null) {
                ((Banner) logo).setLogo(logoDrawable);
            } else {
                logo.setVisibility(View.GONE);
            }
        }

        // initialize bottom banner
        View slogan = findViewById(R.id.main_slogan_banner);
        slogan.setOnClickListener(this);

        if (slogan instanceof Banner) {
            // add logo to banner
            InputStream sloganStream = app.getAssetStream("export/logoBottom.png");
            // Same handling as the top banner: an image that can't be decoded hides the bottom
            // banner.
            Drawable sloganDrawable = Drawable.createFromStream(sloganStream, null);
            IOUtils.closeQuietly(sloganStream);
            if (sloganDrawable != null) {
                ((Banner) slogan).setLogo(sloganDrawable);
            } else {
                slogan.setVisibility(View.GONE);
            }
        }

        newsCount = (TextView) findViewById(R.id.main_text_news_count);
        // apply issuer color to buttons and news count unless no color is set or coloring is disabled
        Integer btnColor = app.getIssuerColor();
        // customStyle is true when the issuer has no color or the resource flag turns coloring
        // off; in both cases buttons and badge keep their layout colors.
        boolean customStyle = (null == btnColor)
                || (app.getResources().getBoolean(R.bool.main_buttons_apply_color) == false);

        boolean noIcons = app.getIssuer().getWithoutCurrency();
        // btnIds must match the layout: every id is looked up and gets a click listener; a missing
        // view here would fail on the next line.
        for (int i = 0; i < btnIds.length; i++) {

            View btn = findViewById(btnIds[i]);
            btn.setOnClickListener(this);

            // center text and remove left icon in buttons
            if (noIcons && btn instanceof TextView) {
                TextView button = (TextView) btn;
                button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // With the left icon gone, the text is centered and pushed 20 dp from the left
                // edge. The top, right and bottom compound drawables are kept.
                button.setPadding(MiscUtils.DpToPx(app, 20), 0, 0, 0);
                Drawable[] compoundDrawables = button.getCompoundDrawables();
                button.setCompoundDrawables(null, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
            }

            // Only the drawable for the button's current state is recolored, so other states such
            // as pressed keep their layout look. ColorDrawable.setColor exists only from Honeycomb
            // (API 11), so older devices skip that case.
            if (!customStyle && !TAG_BTN_FIXED.equals(btn.getTag())) {
                if (btn.getBackground() instanceof StateListDrawable) {
                    StateListDrawable stateList = (StateListDrawable) btn.getBackground();
                    Drawable btnBg = stateList.getCurrent();
                    if (btnBg instanceof GradientDrawable) {
                        ((GradientDrawable) btnBg).setColor(btnColor);
                    } else if (btnBg instanceof ColorDrawable && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ((ColorDrawable) btnBg).setColor(btnColor);
                    }
                }
            }
        }

        if (!customStyle) {
            newsCount.setTextColor(btnColor);
        }

        // These steps need newsCount and the button views found above, so they run after the loop.
        updateNewsCount();
        showHideMainVoucherBtn();
        showHideMainChargeBtn();

        if (!noIcons) {
            scaleCustomerCardImage();
        }

        showHideMainCustomerCardBtn();

        // A user who isn't logged in at a currency issuer is sent straight to AboutActivity on top
        // of the home screen.
        if (!app.getPreferences().isLoggedIn() && !app.getIssuer().getWithoutCurrency()) {
            startActivity(AboutActivity.class);
        }
    }

    /**
     * Called again on resume and on news messages, because the issuer flag can change after the
     * first layout.
     */
    private void showHideMainVoucherBtn() {
        final View voucher = findViewById(R.id.mainBtnAdvantagesVoucher);
        if (app.getIssuer().getShowVouchersOnSeparateList()) {
            voucher.setVisibility(View.VISIBLE);
        } else {
            voucher.setVisibility(View.GONE);
        }
    }

    private void showHideMainChargeBtn() {
        final View chargingBtn = findViewById(R.id.mainBtnAdvantagesCharge);
        if (app.getIssuer().getChargingCodesActive()) {
            if (chargingBtn instanceof TextView) {
                ((TextView) chargingBtn).setText(getApplicationContext().getString(R.string.textAdvantageCharge, app.getIssuer().getCurrencyPlural()));
            }
            chargingBtn.setVisibility(View.VISIBLE);
        } else {
            chargingBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The customer card button shows only for a logged-in user whose issuer enables the card; it
     * is refreshed on account and voucher messages.
     */
    private void showHideMainCustomerCardBtn() {
        final View customerCard = findViewById(R.id.mainBtnCustomerCard);
        if (app.getPreferences().isLoggedIn() && app.getIssuer().getShowCustomerCard()) {
            customerCard.setVisibility(View.VISIBLE);
        } else {
            customerCard.setVisibility(View.GONE);
        }
    }

    /**
     * Halves the card button's left icon. For example, a 96×64 px intrinsic size gives bounds (0,
     * 0, 48, 32). setCompoundDrawables uses the bounds as set, so the smaller size sticks.
     */
    private void scaleCustomerCardImage() {
        Button btn = ((Button) findViewById(R.id.mainBtnCustomerCard));
        double scaleFactor = 0.5;
        Drawable[] drawables = btn.getCompoundDrawables();
        if (drawables != null) {
            drawables[0].setBounds(0, 0, setRightBound(drawables[0], scaleFactor), setBottomBound(drawables[0], scaleFactor));
            btn.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    private int setRightBound(Drawable drawable, double scaleWidth) {
        return (int) (drawable.getIntrinsicWidth() * scaleWidth);
    }

    private int setBottomBound(Drawable drawable, double scaleHeight) {
        return (int) (drawable.getIntrinsicHeight() * scaleHeight);
    }

    private boolean hasFilterButton() {
        return getResources().getBoolean(R.bool.app_has_filtering);
    }

    /**
     * QR scanning is offered only for issuers with a currency and only when at least one partner
     * has a QR code. onClick checks this again in the same order as onCreate.
     */
    protected boolean hasQrButton() {
        return !app.getIssuer().getWithoutCurrency() &&
                RepositoryFactory.getIssuerRepository().hasPartnerWithQrCode();
    }

    /**
     * update news count
     */
    private void updateNewsCount() {

        // null means onCreate stopped before setting the layout. The badge shows the unseen count
        // and is hidden when the count is zero or less.
        if (newsCount != null) {
            // show count badge
            int unseen = app.getUnseenNewsCount();
            if (unseen > 0) {
                newsCount.setVisibility(View.VISIBLE);
                newsCount.setText(String.valueOf(unseen));

            } else {
                newsCount.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        // The handler is registered before the refresh so that messages sent while the screen is
        // in front reach handleMessage; onPause removes it again.
        app.setCallbackHandler(new Handler(this));
        updateNewsCount();
        super.onResume();
        // newsCount is null when onCreate returned before setting the layout (app data not loaded).
        if (newsCount != null) {
            showHideMainVoucherBtn();
        }
        // The filter may have been changed in FilterOptionsActivity, so the icon is set again
        // between the pushed and normal state.
        refreshFilterButton();
    }

    private void refreshFilterButton() {
        if (filterButton) {
            title.getRightButton().setImageResource(app.getPreferences().isFilterActive() ?
                    app.getResourceIdByName("drawable", "filter_pushed") : app.getResourceIdByName("drawable", "filter"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.onMainActivityStarted();
    }

    @Override
    protected void onPause() {
        app.setCallbackHandler(null);
        super.onPause();
    }

    /**
     * Update account bar text if system dialog is hidden
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            updateAccountBar();
        }
    }

    /**
     * The measured width is known only after layout, which is why this runs on window focus and on
     * account messages rather than in onCreate.
     */
    private void updateAccountBar() {
        int accountValue = app.getPreferences().getAccountValue();
        ViewGroup.LayoutParams params = textViewAccount.getLayoutParams();

        int width = textViewAccount.getMeasuredWidth();
        params.width = width;

        // The balance is shown when logged in or when the issuer shows credits before login;
        // otherwise a "not signed in" text is shown.
        CharSequence text = (app.getPreferences().isLoggedIn() || app.getIssuer().getShowCreditsBeforeLogin()) ?
                getAccountText(accountValue) :
                getNotSingedInText();

        // Font fitting: if the text is more than 15 px narrower than the view, the size is reset
        // to 22, then lowered by one until the text fits. For example, with a 200 px view and text
        // measuring 150 px, the size becomes 22 and shrinks until the measured width is at most
        // 200.
        if (params.width > 0) {
            Paint paint = this.textViewAccount.getPaint();
            // correct font size when too big or small
            float textSize = this.textViewAccount.getTextSize();
            if (paint.measureText(text.toString()) < (params.width - 15)) {
                textSize = 22;
                textViewAccount.setTextSize(textSize);
                paint = textViewAccount.getPaint();
            }
            while (paint.measureText(text.toString()) > params.width) {
                textViewAccount.setTextSize(--textSize);
                paint = textViewAccount.getPaint();
            }
        }

        textViewAccount.setText(text);
    }

    private CharSequence getAccountText(int accountValue) {
        return getResources().getString(R.string.textAccount, app.getIssuer().getCurrencySingular(), accountValue);
    }

    private CharSequence getNotSingedInText() {
        return getResources().getString(R.string.not_signedin_yet_text);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.main_button_fb:
                openFbLink();
                break;
            case R.id.main_button_yt:
                app.browseUrl(getString(R.string.yt_url), R.string.browser_chooser_title);
                break;
            case R.id.main_logo_banner:
                app.browseUrl(app.getIssuer().getLogoWebsiteUrl(), R.string.browser_chooser_title);
                break;
            case R.id.main_slogan_banner:
                app.browseUrl(app.getIssuer().getFooterLogoWebsiteUrl(), R.string.browser_chooser_title);
                break;
            case R.id.titleBtnLeft:
                startActivity(AboutActivity.class);
                break;
            // Both the icon and text variants of the right title button share one action, chosen
            // the same way as in onCreate.
            case R.id.title_bar_btn_right:
            case R.id.title_bar_text_btn_right:
                if (hasQrButton()) {
                    startDirectQrScanning();
                } else if (hasFilterButton()) {
                    startFilterOptions();
                }
                break;
            case R.id.mainBtnAdvantagesVoucher:
                //get list of only Voucher Data
                showVoucherOnSeparateList();
                break;
            // Grid buttons that need no special handling are matched to their activity by id.
            default:
                // start button activity
                startButtonActivity(id);
                break;
        }
    }

    /**
     * Opens the same advantages screen as the advantages button, with the "separate_list" flag set
     * to true.
     */
    private void showVoucherOnSeparateList() {
        Intent myIntent = new Intent(this, AdvantagesActivity.class);
        myIntent.putExtra("separate_list", true);
        startActivity(myIntent);
    }

    private void startFilterOptions() {
        startActivity(FilterOptionsActivity.class);
    }

    /**
     * open facebook link
     */
    private void openFbLink() {

        // try direct fb url first
        if (!app.browseUrl(getString(R.string.fb_url_direct), R.string.browser_chooser_title)) {
            app.browseUrl(getString(R.string.fb_url), R.string.browser_chooser_title);
        }
    }

    /**
     * The scan intent is limited to this app's own package, so its own scanner handles it. The
     * result comes back in onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    private void startDirectQrScanning() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setSingleTargetApplication(getPackageName());
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK goes to the app's QR check. The RESULT_NO_BRANCH result code carries raw text in
        // "qrcode_text", which is opened only if it is a web URL.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // This activity is passed as the ICheckQrScanResult callback, so a matched branch
                // ends up in onCheckQrResult.
                app.checkQrScanResult(resultCode, data, -1L, this, this);
            } else if (resultCode == QrScanActivity.RESULT_NO_BRANCH) {
                String text = data.getStringExtra("qrcode_text");
                if (app.isWebUrl(text)) {
                    app.browseUrl(text, R.string.browser_chooser_title);
                } else {
                    MiscUtils.toast(getApplicationContext(), R.string.qr_code_invalid);
                }
            }
        }
    }

    /**
     * btnIds and activities are parallel arrays and must keep the same order. The first matching
     * index wins; a null class shows the "not available" dialog, and an id with no match does
     * nothing.
     */
    private void startButtonActivity(final int id) {
        // start matching activity
        for (int i = 0; i < activities.length; i++) {
            if (btnIds[i] == id) {

                Class<? extends Activity> act = (Class<? extends Activity>) activities[i];
                if (act != null) {
                    startActivity(act);
                } else {
                    MiscUtils.showMessageDialog(getApplicationContext(), R.string.msg_maps_not_available);
                }
                return;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        boolean result = false;

        // Account and news count changes report the message as handled. Sent vouchers only refresh
        // the customer card button and return false.
        if (msg.what == EeuroApplication.MSG_ACCOUNT_VALUE_CHANGED) {
            updateAccountBar();
            showHideMainCustomerCardBtn();
            result = true;
        } else if (msg.what == CpApplication.MSG_NEWS_COUNT_CHANGED) {
            updateNewsCount();
            showHideMainVoucherBtn();
            Log.d(getClass().getSimpleName(), "news count changed!");
            result = true;

        } else if (msg.what == EeuroApplication.MSG_VOUCHERS_SENT) {
            showHideMainCustomerCardBtn();
        }

        return result;
    }

    @Override
    public void onCheckQrResult(PartnerBranch branch) {
        // Opens the partner detail screen for the partner and branch matched by the scanned code.
        app.startPartnerDetail(branch.partner.getId(), branch.getBranchId());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is consumed so that no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
