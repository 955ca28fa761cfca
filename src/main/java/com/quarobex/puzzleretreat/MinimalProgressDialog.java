package com.quarobex.puzzleretreat;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class MinimalProgressDialog extends Dialog {
	static final int SPINNER_PIXEL_HEIGHT = 80;
	public static MinimalProgressDialog showAtY(Context context,int yPos) {
        MinimalProgressDialog dialog = new MinimalProgressDialog(context);
		// Not cancelable, so the back key cannot close the spinner. Only a dismiss() call removes
		// it.
		dialog.setCancelable(false);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
 
        dialog.addContentView(new ProgressBar(context), layout);
        dialog.show();
 
        dialog.getWindow().setGravity(Gravity.TOP);  
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // The offset is measured from the top of the screen. A yPos of 400 puts the dialog top at
        // 320.
        windowParams.y = yPos - SPINNER_PIXEL_HEIGHT;
        dialog.getWindow().setAttributes(windowParams);
 
        return dialog;
    }
 
    public MinimalProgressDialog(Context context) {
        super(context, context.getResources().getIdentifier("MinimalistDialog", "style", context.getPackageName()));
    }
}
