package com.belvotor.laguviavallenlengkap;

/**
 * Resource ids that the views read by name.
 */
final class ResourceIds
{
static final class Styleable
{
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
}
}
