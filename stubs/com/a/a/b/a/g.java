/*
 * Name map for Universal Image Loader's QueueProcessingType (see SCOPE.md).
 */
package com.a.a.b.a;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public final class g {

    public static final QueueProcessingType LIFO = QueueProcessingType.LIFO;
}
