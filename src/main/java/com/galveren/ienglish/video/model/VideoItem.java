/*
 * Concrete video entry type that adds nothing to what BaseVideoItem defines.
 */
package com.galveren.ienglish.video.model;

public class VideoItem extends BaseVideoItem {
}
