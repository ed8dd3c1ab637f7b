package com.fennora.lagudjtrukoleng2020offline;

/**
 * Fallback with no track info. Title and description come from item and the other fields are
 * empty. Unlike $17, access$5500 runs here before the fields are filled.
 */
final class Audioplayer_1593794207_ed0c6a8256$18
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1593794207_ed0c6a8256.access$5300(outer);
		Audioplayer_1593794207_ed0c6a8256.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1593794207_ed0c6a8256.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	Audioplayer_1593794207_ed0c6a8256$18(Audioplayer_1593794207_ed0c6a8256 audioplayer_1593794207_ed0c6a8256, AudioItem audioitem)
	{
		outer = audioplayer_1593794207_ed0c6a8256;
		item = audioitem;
	}

	final Audioplayer_1593794207_ed0c6a8256 outer;
	final AudioItem item;
}
