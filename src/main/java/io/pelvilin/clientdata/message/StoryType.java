package io.pelvilin.clientdata.message;

public enum StoryType {
    NONE, TEXT, MEDIA
}
