package com.raltavio.unipose;

import android.content.Context;
import android.view.TextureView;

/**
 * The camera preview's texture in AiView.
 */
public class AutoFitTextureView extends TextureView {
    public AutoFitTextureView(Context context) {
        super(context);
    }
}
