package com.belvotor.laguviavallenlengkap;

/**
 * One track of a playlist: an asset path or a stream URL, with its title, description and type
 * ("asset" or "shoutcast").
 */
final class AudioItem
{
final String  filename;
final String  title;
final String  description;
final String  type;

// -----------------------------------------------------------------

AudioItem(String filename, String title, String description, String type)
{
this.filename = filename;
this.title = title;
this.description = description;
this.type = type;
}
}
