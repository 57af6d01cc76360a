/*
 * Keeps one shared loading dialog with an animated image and a line of text, used to show download
 * progress. show builds the dialog for the calling activity, reuses it while that activity stays
 * the same, and displays it. setText, setError and setProgress change its text. hide dismisses the
 * dialog and drops both the dialog and the shared instance, so the next getInstance starts fresh
 * with no text. scanForActivity unwraps contexts so that activities can be compared.
 */
package com.privalio.crowcity.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.crowcity.R;

public class PopLoading
{

    private String text;

    private Dialog loadingDialog;
    private static PopLoading _instance;

    public static PopLoading getInstance()
    {
        if(_instance == null){
            _instance = new PopLoading();
        }
        return _instance;
    }

	public PopLoading setText(String text){
        this.text = text;
        return _instance;
    }

    public void setError(String msg){
     if(loadingDialog != null){
         TextView tempText  = loadingDialog.findViewById(R.id.textView_content);
         tempText.setText(msg);
     }
    }

    public void setProgress(int progress){


        // Before show has built a dialog, this call does nothing.
        if(loadingDialog != null){
            TextView tempText  = loadingDialog.findViewById(R.id.textView_content);
            tempText.setText(progress+"%");
        }
    }

    /**
     * 显示Dialog
     *
     * @param context
     */
    public void show(Context context)
    {

        if (context == null)
        {
            return;
        }
        try
        {

            // A dialog is tied to the context it was built with, so it is rebuilt when the
            // caller's activity differs from the one it was built for.
            if (loadingDialog == null || scanForActivity(loadingDialog.getContext()) != scanForActivity(context))
            {


                View loadingContainer = LayoutInflater.from(context).inflate(R.layout.customview_poploading, null);
                ImageView imageView = loadingContainer.findViewById(R.id.imageView_title);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.loading_anim));


                loadingDialog = new Dialog(context, R.style.Dialog_Not_Fullscreen);
                loadingDialog.setContentView(loadingContainer);
                loadingDialog.getWindow().setWindowAnimations(R.style.AppBaseTheme);
                AnimationDrawable ad = (AnimationDrawable) imageView.getDrawable();
                ad.start();
            }

			if(this.text != null && !this.text.isEmpty()){
				TextView tempText  = loadingDialog.findViewById(R.id.textView_content);
				tempText.setText(this.text);
			}

            // A context that is not an Activity never shows the dialog; a finishing activity or a
            // dialog that is already visible also skips show.
            if (context instanceof Activity && !((Activity) context).isFinishing() && !loadingDialog.isShowing())
            {
                loadingDialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 隐藏Dialog
     *
     * @param context
     */
    public void hide(Context context)
    {
        if (context == null)
        {
            return;
        }
        if (context instanceof Activity)
        {
            // Only the activity the dialog was built for can hide it. The dialog and the instance
            // are cleared even when that activity is finishing and dismiss is skipped.
            if (loadingDialog != null && context == scanForActivity(loadingDialog.getContext()))
            {
                if (!((Activity) context).isFinishing())
                {

                    loadingDialog.dismiss();

                }
				loadingDialog = null;

				_instance = null;
            }

        }

    }

    public Activity scanForActivity(Context context)
    {
        if (context == null)
            return null;

        if (context instanceof Activity)
        {
            return (Activity) context;
        }
        else if (context instanceof ContextWrapper)
        {
            // Recurses through each wrapper's base context until an Activity is found, and returns
            // null if there is none.
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }
}
