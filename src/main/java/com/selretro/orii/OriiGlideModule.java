package com.selretro.orii;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's annotation processor generate GlideApp, which the tutorial screens load their
 * animations with.
 */
@GlideModule
public final class OriiGlideModule extends AppGlideModule {
}
