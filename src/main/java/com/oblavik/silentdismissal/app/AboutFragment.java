/*
 * Shows the about screen, whose one button builds a share intent for feedback. onCreateView wires
 * that button to this fragment. onClick fills a plain-text message with a fixed recipient and
 * subject, the signed-in username when there is one, a device line and the disk log file. It then
 * lets the user pick the sending app through a chooser.
 */
package com.oblavik.silentdismissal.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.util.Logger;

public class AboutFragment extends SilentDismissalFragment implements View.OnClickListener {

	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	private Button mSendReportButton;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, container, false);

		mSendReportButton = (Button)v.findViewById(R.id.about_btn_report_error);
		mSendReportButton.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public int getTitle() {
		return R.string.navigation_item_about;
	}

	@Override
	public boolean requiresStudentData() {
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		String[] email = new String[]{"feedback@mail.example"};		
		i.putExtra(android.content.Intent.EXTRA_EMAIL, email);
		i.putExtra(Intent.EXTRA_SUBJECT, "Silent Dismissal Feedback");
		
		StringBuilder body = new StringBuilder();
		// The username line is added only when a parent user is present. The device line is always
		// added, with its fields joined by colons and followed by three newlines.
		if(getMainActivity().getParentUser() != null)
			body.append("Username:" + getMainActivity().getParentUser().getUsername() + "\n");		
		body.append("Android:" + Build.BRAND + ":" + Build.PRODUCT + ":" + Build.MANUFACTURER + ":" + Build.DEVICE + ":" + Build.VERSION.SDK_INT + "\n\n\n");		
		
		i.putExtra(Intent.EXTRA_TEXT, body.toString());
		
		// Attaches the disk log file as a file URI so logs go out with the feedback.
		Uri fileUri = Uri.parse("file://" + Logger.diskLogFile);
		i.putExtra(Intent.EXTRA_STREAM, fileUri); 
	    // Starts a chooser titled with the report button's label rather than sending the intent
	    // directly.
	    startActivity(Intent.createChooser(i, getString(R.string.about_btn_report_error)));
	}
}
