/*
 * Classifies the first item of a ClipData by whether it carries the "-apptrace-ps-" marker,
 * recording the matching text and a type code.
 */
package com.wellania.apptracesdk.install;

import android.content.ClipData;
import android.text.TextUtils;

public final class ClipInfo {
    public static final int ClipData_Web_Type = 1;
    public static final int ClipData_App_Type = 2;

    public int clipType;
    public String textPlain;
    public String htmlText;

    public static ClipInfo parse(ClipData clipData) {
        if (clipData == null) {
            return null;
        }

        // Any non-null ClipData yields an object; clipType stays 0 when nothing matches, which
        // callers treat as untracked.
        ClipInfo info = new ClipInfo();
        String htmlText = "";
        String textPlain = "";
        ClipData.Item item;
        if (clipData.getItemCount() > 0 && (item = clipData.getItemAt(0)) != null) {
            htmlText = item.getHtmlText();
            textPlain = item.getText() == null ? null : item.getText().toString();
        }
        // HTML takes priority: if the first item has non-empty HTML without the marker, the plain
        // text is never examined and the type stays 0. An HTML match is type 2 (app), a plain-text
        // match type 1 (web).
        if (!TextUtils.isEmpty(htmlText)) {
            if (htmlText.contains("-apptrace-ps-")) {
                info.clipType = ClipData_App_Type;
                info.htmlText = htmlText;
            }
        } else if (!TextUtils.isEmpty(textPlain)) {
            if (textPlain.contains("-apptrace-ps-")) {
                info.clipType = ClipData_Web_Type;
                info.textPlain = textPlain;
            }
        }
        return info;
    }

    @Override
    public final String toString() {
        return "apptraceClipData{" +
                "textPlain='" + textPlain + '\'' +
                ", htmlText='" + htmlText + '\'' +
                ", clipType=" + clipType +
                '}';
    }
}
