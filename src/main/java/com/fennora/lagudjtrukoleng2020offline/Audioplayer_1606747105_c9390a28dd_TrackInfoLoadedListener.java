/*
 * Builds the info dialog from a lookup result on the UI thread. After the fields are written, the
 * owner composes them into trackInfoText, and the dialog is rebuilt and shown. The fields are
 * written in a different order than in the sibling listeners, which has no effect because nothing
 * reads them until updateTrackInfo.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Handles a track-info result: removes dialog 3, stops the lookup and fills the activity's track
 * fields.
 */
final class Audioplayer_1606747105_c9390a28dd_TrackInfoLoadedListener
    implements TrackInfoListener
	{
	final Audioplayer_1598603863_64866d6a8a outer;
	final AudioItem item;

    Audioplayer_1606747105_c9390a28dd_TrackInfoLoadedListener(Audioplayer_1598603863_64866d6a8a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
		Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(outer);
		outer.trackInfoLocation = item.location;

        // A null result leaves artist, genre and album empty. The comment is always cleared.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoGenre = trackinfo.genre;
            outer.trackInfoAlbum = trackinfo.album;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoGenre = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoTitle = item.title;
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(outer);
        // Marked loaded before the dialog is prepared and dialog 2 is shown.
        outer.trackInfoReady = true;
        // Without this, showDialog would reuse the previous track's dialog, whose title and text
        // were fixed when it was built.
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(outer);
        outer.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
	}
	}
