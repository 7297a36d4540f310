/*
 * Callback that receives a track's artist, album and year once they are read.
 */
package com.belvotor.laguviavallenlengkap;

interface TrackMetadataListener
{
void onMetadataLoaded(TrackMetadata metadata);
}
