// Stand-in for VK's Android SDK 1.3.9 (not served): shows what would be posted; VK's wall is not rebuilt.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {
    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);
        void onVkShareCancel();
    }

    public VKUploadImage[] mAttachmentImages;
    public String mText, mLinkTitle, mLinkUrl;
    public VKShareDialogListener mListener;

    public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
        mAttachmentImages = images;
        return this;
    }

    public VKShareDialog setText(CharSequence text) {
        mText = text.toString();
        return this;
    }

    public VKShareDialog setAttachmentLink(String linkTitle, String linkUrl) {
        mLinkTitle = linkTitle;
        mLinkUrl = linkUrl;
        return this;
    }

    public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This stub shows only the text and link in a plain alert and never calls
        // onVkShareComplete, unlike VK's dialog, which reports the post id after posting.
        return new AlertDialog.Builder(getActivity())
            .setMessage(mText + "\n" + mLinkTitle + " " + mLinkUrl)
            .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) mListener.onVkShareCancel();
    }
}
