/*
 * Shows the track info dialog for an item without any loaded info: it removes the progress dialog,
 * sets title and location from the item and clears the other fields, marks the info ready and
 * shows the dialog.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Fallback with no track info. Title and location come from item and the other fields are
 * empty. Unlike the track info listener, resetTrackInfoDialog runs here before the fields are filled.
 */
final class Audioplayer_1593794207_ed0c6a8256_TrackInfoReadyTask
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
		Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(outer);
		Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoLocation = item.location;
		Audioplayer_1598603863_64866d6a8a.updateTrackInfo(outer);
		// Marked ready only after updateTrackInfo has run with the filled fields.
		outer.trackInfoReady = true;
		outer.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
	}

	Audioplayer_1593794207_ed0c6a8256_TrackInfoReadyTask(Audioplayer_1598603863_64866d6a8a player, AudioItem audioitem)
	{
		outer = player;
		item = audioitem;
	}

	final Audioplayer_1598603863_64866d6a8a outer;
	final AudioItem item;
}
