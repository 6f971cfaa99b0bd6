package com.prisanix.abdelhamid.kichk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogHelper {
    /**
     * Returns the installed versionName of the calling package, or an empty string when the
     * package manager cannot find the package.
     */
    private static String getAppVersion(Context context) {
        String version;
        try {
            // Only versionName is read from the result.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            // The empty fallback still formats cleanly into the version line, which then shows no
            // number.
            version = "";
        }

        return version;
    }

    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, new Object[]{context.getString(R.string.app_name)});
        // The same themed wrapper is used for inflation and for the builder, so the dialog frame
        // and its content share one style.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView appVersionView = (TextView)view.findViewById(R.id.app_version);
        if(appVersionView != null) {
            // The formatted version line is parsed as HTML, so markup inside the string resource
            // renders as styling.
            appVersionView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, new Object[]{getAppVersion(context)})));
        }

        TextView developerView = (TextView)view.findViewById(R.id.app_developer);
        if(developerView != null) {
            // The developer view is made visible here because the layout may start it hidden.
            developerView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, new Object[]{"<b>User</b>"})));
            developerView.setVisibility(View.VISIBLE);
        }

        TextView buildVersionView = (TextView)view.findViewById(R.id.build_version);
        if(buildVersionView != null) {
            // The build label joins two parts with a slash, e.g. "a" and "b" become "a/b".
            buildVersionView.setText(context.getString(R.string.about_dialog_build_version, new Object[]{"4.6.1" + "/" + "334"}));
        }

        TextView copyrightView = (TextView)view.findViewById(R.id.copyright);
        if(copyrightView != null) {
            copyrightView.setText(context.getString(R.string.about_dialog_copyright, new Object[]{"2016"}));
        }

        View separatorView = view.findViewById(R.id.about_separator);
        if(separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
        }

        // This view and the logo, banner and custom-text views below are set GONE so they take no
        // layout space.
        View aboutAndromoView = view.findViewById(R.id.about_andromo);
        if(aboutAndromoView != null) {
            aboutAndromoView.setVisibility(View.GONE);
        }

        View logoView = view.findViewById(R.id.andromo_logo);
        if(logoView != null) {
            logoView.setVisibility(View.GONE);
        }

        View bannerView = view.findViewById(R.id.andromo_banner);
        if(bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }

        TextView customTextView = (TextView)view.findViewById(R.id.custom_text);
        if(customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }

        {
            // The analytics initializer runs each time a dialog is built, before the notice view
            // is hidden.
            AnalyticsHelper.init();
        }
        View analyticsNoticeView = view.findViewById(R.id.analytics_notice);
        if(analyticsNoticeView != null) {
            analyticsNoticeView.setVisibility(View.GONE);
        }

        // A null listener on OK means the button only dismisses the dialog.
        return (new AlertDialog.Builder(themedContext)).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }
}
