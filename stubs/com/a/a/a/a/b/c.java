/*
 * Name map for Universal Image Loader's Md5FileNameGenerator (see SCOPE.md).
 */
package com.a.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public final class c extends Md5FileNameGenerator {
}
