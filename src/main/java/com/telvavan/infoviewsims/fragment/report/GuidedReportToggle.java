package com.telvavan.infoviewsims.fragment.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.BaseFragment;

/**
 * The guided-report bar placed at R.id.guideFrag in the report screens. It shows only while a
 * guided report (GuidedReport) is open. Its switch lets the user turn guided mode off: the screens
 * then stop pre-filling their term, class and course from the guided selection
 * (isGuidedToggle is true). The help link opens the help file of the question chosen in
 * GuidedReport.
 */
public class GuidedReportToggle extends BaseFragment {

    /**
     * True when the user has switched guided mode off. It is shared by all screens and stays as
     * set until the user switches again.
     */
    public static boolean isGuidedToggle;
    /**
     * Help file of the selected guided question, set by GuidedReport before it opens a screen.
     */
    public static String helpUrl;

    /**
     * The title of the screen that holds this bar, set by that screen.
     */
    public String UItitle;

    private LinearLayout llGuide;
    private TextView tvTitle, tvHelp;
    private Switch switchGuide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guided_report_toggle, container, false);
        llGuide = (LinearLayout) view.findViewById(R.id.llguide);
        tvTitle = (TextView) view.findViewById(R.id.tvguidetitle);
        tvHelp = (TextView) view.findViewById(R.id.tvhelp);
        switchGuide = (Switch) view.findViewById(R.id.switchguide);

        switchGuide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isGuidedToggle = !isChecked;
            }
        });

        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * The holding screen sets UItitle after this bar's view exists, so the bar is filled here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (GuidedReport.isGuidedReport) {
            llGuide.setVisibility(View.VISIBLE);
            tvTitle.setText(getText(UItitle));
            switchGuide.setChecked(!isGuidedToggle);
            tvHelp.setVisibility(getText(helpUrl).length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            llGuide.setVisibility(View.GONE);
        }
    }
}
