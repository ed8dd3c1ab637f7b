/*
 * Shows the info dialog on the UI thread when a lookup yields no tags. Title and location still
 * come from the item, so the dialog has a title and a location line.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Handles a lookup that gives no info: the same steps as the info callback, with every field
 * empty.
 */
final class Audioplayer_1606747105_c9390a28dd_TrackInfoReadyTask
	implements Runnable
	{
	final Audioplayer_1598603863_64866d6a8a outer;
	final AudioItem item;

    Audioplayer_1606747105_c9390a28dd_TrackInfoReadyTask(Audioplayer_1598603863_64866d6a8a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
		Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(outer);
		// Here the dialog is prepared before the fields are set and before trackInfoReady is set.
		Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(outer);
		outer.trackInfoLocation = item.location;
		outer.trackInfoArtist = "";
		outer.trackInfoGenre = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoComment = "";
		outer.trackInfoTitle = item.title;
		// The four blank tags add no lines, so only the location line can appear.
		Audioplayer_1598603863_64866d6a8a.updateTrackInfo(outer);
        // Set before showDialog so that onCreateDialog builds the dialog.
        outer.trackInfoReady = true;
        outer.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
	}
	}
