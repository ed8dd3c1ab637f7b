package com.fennora.lagudjtrukoleng2020offline;

/**
 * Handles a track-info result: removes dialog 3, stops the lookup and fills the activity's track
 * fields.
 */
final class Audioplayer_1606747105_c9390a28dd$17
    implements TrackInfoListener
	{
	final Audioplayer_1606747105_c9390a28dd outer;
	final AudioItem item;

    Audioplayer_1606747105_c9390a28dd$17(Audioplayer_1606747105_c9390a28dd activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audioplayer_1606747105_c9390a28dd.stopTrackInfoLookup(outer);
		outer.trackPath = item.path;

        // A null result leaves artist, title and album empty. Genre is always cleared.
        if(trackinfo != null) {
            outer.artist = trackinfo.artist;
            outer.title = trackinfo.title;
            outer.album = trackinfo.album;
        }
        else {
            outer.artist = "";
            outer.title = "";
            outer.album = "";
        }
        outer.genre = "";
        outer.trackKey = item.key;
        Audioplayer_1606747105_c9390a28dd.refreshTrackInfo(outer);
        // Marked loaded before the dialog is prepared and dialog 2 is shown.
        outer.trackInfoLoaded = true;
        Audioplayer_1606747105_c9390a28dd.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
	}
	}
