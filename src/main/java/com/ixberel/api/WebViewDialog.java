/*
 * A dialog with a title-free window that holds a PatiWebView of the given pixel size, with a
 * square close button to its right; the button and the web view's finish event both dismiss it.
 * The context must be an Activity, because it is cast to one for the web view.
 */
package com.ixberel.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class WebViewDialog extends Dialog {
	// width of the strip right of the web view that holds the close button
	public static int closeButtonMargin = 0;
	
	public PatiWebView webview = null;
	
	public WebViewDialog(Context context, int width, int height) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 40 density-independent pixels in physical pixels; each new dialog resets this static
		// value. Example: a density of 2.0 gives 80.
		closeButtonMargin = (int) (40 * context.getResources().getDisplayMetrics().density);
		
		webview = new PatiWebView((Activity) context);
		webview.setEventHandler(new PatiWebView.WebViewEventHandler() {
			@Override
			public void onFinish() {
				dismiss();
			}
		});
		
		Button close = new Button(context);
		close.setText("X");
		close.setPadding(0, 0, 0, 0);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(webview, new LinearLayout.LayoutParams(width, height));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(closeButtonMargin, closeButtonMargin);
		// The close button sits at the top of the strip beside the web view.
		lp.gravity = Gravity.TOP;
		layout.addView(close, lp);
		setContentView(layout);
	}
}
