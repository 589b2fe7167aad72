/*
 * A one-constant enum, VIDEO, passed to Utils.extractMediaList as its type.
 */
package prirenor.nnb.mediadev.videoplayer.views.utils;

/**
 * Kinds of media read from MediaStore.
 */
public enum MediaType {
    VIDEO
}
