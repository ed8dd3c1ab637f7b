package com.fennora.lagudjtrukoleng2020offline;

/**
 * Handles a lookup that gives no info: the same steps as the info callback, with every field
 * empty.
 */
final class Audioplayer_1606747105_c9390a28dd$18
	implements Runnable
	{
	final Audioplayer_1606747105_c9390a28dd outer;
	final AudioItem item;

    Audioplayer_1606747105_c9390a28dd$18(Audioplayer_1606747105_c9390a28dd activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1606747105_c9390a28dd.stopTrackInfoLookup(outer);
		// Here the dialog is prepared before the fields are set and before trackInfoLoaded is set.
		Audioplayer_1606747105_c9390a28dd.prepareTrackInfoDialog(outer);
		outer.trackPath = item.path;
		outer.artist = "";
		outer.title = "";
		outer.album = "";
		outer.genre = "";
		outer.trackKey = item.key;
		Audioplayer_1606747105_c9390a28dd.refreshTrackInfo(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
	}
	}
