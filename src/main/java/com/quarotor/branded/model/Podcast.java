/*
 * Immutable value: both fields are final and set only by the constructor, which takes nulls
 * without checking. PodcastService reads it on each start command.
 */
package com.quarotor.branded.model;

/**
 * A podcast episode as the player needs it: its title and the URL of its audio.
 */
public class Podcast
{
    private final String title;
    private final String audioUrl;

    public Podcast(String title, String audioUrl)
    {
        this.title = title;
        this.audioUrl = audioUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public String getAudioUrl()
    {
        return audioUrl;
    }
}
