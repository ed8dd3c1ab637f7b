/*
 * Receives loaded track info for the item it was built with, removes the progress dialog, copies
 * title and location from the item and the rest from the info into the player's fields, then shows
 * the track info dialog.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Fills outer's info fields for item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1593794207_ed0c6a8256_TrackInfoLoadedListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
		Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(outer);
		outer.trackInfoTitle = item.title;
		// Missing track info leaves artist, album and genre empty, not holding a previous track's
		// values.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoGenre = trackinfo.genre;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		// The comment field is always cleared, whatever the info holds.
		outer.trackInfoComment = "";
		outer.trackInfoLocation = item.location;
		Audioplayer_1598603863_64866d6a8a.updateTrackInfo(outer);
		// trackInfoReady is set only after every info field is filled.
		outer.trackInfoReady = true;
		// resetTrackInfoDialog runs after the fields are set and updateTrackInfo has run, and only
		// then is the dialog shown.
		Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(outer);
		outer.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
	}

	Audioplayer_1593794207_ed0c6a8256_TrackInfoLoadedListener(Audioplayer_1598603863_64866d6a8a player, AudioItem audioitem)
	{
		outer = player;
		item = audioitem;
	}

	final Audioplayer_1598603863_64866d6a8a outer;
	final AudioItem item;
}
