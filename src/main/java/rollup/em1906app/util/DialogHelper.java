/*
 * Builds, without showing it, a Dialog from the dialog_2_buttons layout with a title, content, a
 * cancel button and an OK button. A null text argument leaves the layout's own text in place.
 * Cancel always dismisses after running its optional callback. OK gets a click listener only when
 * okCallback is given, and then it too dismisses after the callback. createLinkDialog differs only
 * in turning part of the content into a link that opens PrivacyPolicyActivity.
 */
package rollup.em1906app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rollup.em1906app.R;
import rollup.em1906app.activity.PrivacyPolicyActivity;

/**
 * 加载各种对话框
 */
public class DialogHelper {

    /**
     * The click listeners capture cancelCallback and okCallback, so these parameters must stay
     * effectively final.
     */
    public static Dialog createTwoButtonDialog(Context context, String title,
                                               String content, String cancelText,
                                               String okText
                                               , DialogCallback cancelCallback,
                                               DialogCallback okCallback) {

        final Dialog dialog = new Dialog(context);
        // With a null parent the inflated root is not attached here; setContentView below places
        // it in the dialog window.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_2_buttons,
                null);

        TextView mTitleTv = dialogView.findViewById(R.id.tv_title);
        TextView mContentTv = dialogView.findViewById(R.id.tv_content);
        Button mCancelBtn = dialogView.findViewById(R.id.btn_cancel);
        Button mOkBtn = dialogView.findViewById(R.id.btn_ok);


        if (title != null) {
            mTitleTv.setText(title);
        }
        if (content != null) {
            mContentTv.setText(content);
        }
        if (cancelText != null) {
            mCancelBtn.setText(cancelText);
        }
        if (okText != null) {
            mOkBtn.setText(okText);
        }
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so it still sees the dialog showing.
                if (cancelCallback != null) {
                    cancelCallback.onClick();
                }
                dialog.dismiss();
            }
        });

        // Without okCallback this code sets no listener on the OK button, so a tap there neither
        // runs a callback nor dismisses the dialog.
        if (okCallback != null) {
            mOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (okCallback != null) {
                        okCallback.onClick();
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(dialogView);
        // The caller must call show(); the dialog is returned unshown.
        return dialog;
    }

    public static Dialog createLinkDialog(Context context, String title,
                                          String content, String cancelText,
                                          String okText
            , DialogCallback cancelCallback,
                                          DialogCallback okCallback) {

        final Dialog dialog = new Dialog(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_2_buttons,
                null);

        TextView mTitleTv = dialogView.findViewById(R.id.tv_title);
        TextView mContentTv = dialogView.findViewById(R.id.tv_content);
        Button mCancelBtn = dialogView.findViewById(R.id.btn_cancel);

        Button mOkBtn = dialogView.findViewById(R.id.btn_ok);


        if (title != null) {
            mTitleTv.setText(title);
        }
        if (content != null) {
            // A given content must hold at least 9 characters or setSpan throws. Characters 3 to 8
            // form the link, since end index 9 is exclusive. EXCLUSIVE_EXCLUSIVE keeps text inserted
            // at either edge outside the link. A null content keeps the layout's text.
            SpannableStringBuilder builder =
                    new SpannableStringBuilder(content);
            // 设置部分文字的起始结束位置，点击后打开隐私政策页面
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                     // Opens the privacy policy page from the passed context; nothing here
                     // dismisses the dialog, so it stays open behind that page.
                     Intent intent = new Intent(context, PrivacyPolicyActivity.class);
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Overrides the default link look of link color plus underline.
                    ds.setColor(context.getResources().getColor(R.color.title_bg_color));
                    ds.setUnderlineText(false);
                }
            }, 3, 9,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod lets the TextView pass taps to the ClickableSpan; without it the
            // link would not respond.
            mContentTv.setMovementMethod(LinkMovementMethod.getInstance());
            mContentTv.setText(builder);
        }
        if (cancelText != null) {
            mCancelBtn.setText(cancelText);
        }
        if (okText != null) {
            mOkBtn.setText(okText);
        }
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelCallback != null) {
                    cancelCallback.onClick();
                }
                dialog.dismiss();
            }
        });

        if (okCallback != null) {
            mOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (okCallback != null) {
                        okCallback.onClick();
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(dialogView);
        return dialog;
    }



    /**
     * A parameterless hook that a button runs before the dialog is dismissed.
     */
    public interface DialogCallback {
        void onClick();
    }
}
