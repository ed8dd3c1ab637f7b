package com.fennora.lagudjtrukoleng2020offline;

/**
 * Fills outer's info fields for item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1593794207_ed0c6a8256$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audioplayer_1593794207_ed0c6a8256.access$5300(outer);
		outer.infoTitle = item.title;
		// Missing track info leaves artist, album and year empty, not holding a previous track's
		// values.
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1593794207_ed0c6a8256.access$5100(outer);
		// trackInfoReady is set only after every info field is filled.
		outer.trackInfoReady = true;
		Audioplayer_1593794207_ed0c6a8256.access$5500(outer);
		outer.showDialog(2);
	}

	Audioplayer_1593794207_ed0c6a8256$17(Audioplayer_1593794207_ed0c6a8256 audioplayer_1593794207_ed0c6a8256, AudioItem audioitem)
	{
		outer = audioplayer_1593794207_ed0c6a8256;
		item = audioitem;
	}

	final Audioplayer_1593794207_ed0c6a8256 outer;
	final AudioItem item;
}
