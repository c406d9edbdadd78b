/*
 * Holds one ad asset's URL, decoded bitmap, orientation configuration and readiness flag as plain
 * public fields.
 */
package com.zenrito.funtomicadssdk;

import android.content.res.Configuration;
import android.graphics.Bitmap;

public class AdData {
    public String assetUrl;
    public Bitmap assetImg;
    public Configuration assetOrientation;
    public Boolean ready;
}
