/*
 * Turns an XML sound configuration into a map from setting id to SoundConfig. loadSoundConfig
 * walks each setting's client and channel elements. parseItems and parseItem then recursively
 * convert the channel contents into a tree of sound files, breaks, lists and weighted random
 * selections. Elements that parseItem does not recognise or cannot fill in yield null and are
 * dropped by their caller, so malformed entries shrink the result instead of failing the load.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SoundConfigParser
{
	// Carregar configurações de som a partir de um XML
	public static Map<Integer, SoundConfig> loadSoundConfig(String resourceDir, String soundFileName
	)
	{
		Map<Integer, SoundConfig> configs = new HashMap<>();
		// The two strings are joined as they are, with no separator added between them.
		FileHandle file = Gdx.files.absolute(resourceDir + soundFileName);
		if (!file.exists())
		{
			// A missing file yields an empty map, not an error.
			return configs;
		}
		try
		{
			String content = file.readString("UTF-8");
			// Remover BOM UTF-8
			if (!content.isEmpty() && content.charAt(0) == '\uFEFF')
			{
				content = content.substring(1);
			}
			XmlReader xmlReader = new XmlReader();
			XmlReader.Element root = xmlReader.parse(content);
			for (XmlReader.Element node : root.getChildrenByName("setting"))
			{
				String idStr = node.getAttribute("id", null);
				if (idStr == null)
				{
					continue;
				}
				int id;
				try
				{
					// Settings without an id, or with a non-integer one, are skipped; whitespace
					// around the number is allowed.
					id = Integer.parseInt(idStr.trim());
				}
				catch (NumberFormatException nfe)
				{
					continue;
				}
				SoundConfig config = new SoundConfig(id);
				for (int i = 0; i < node.getChildCount(); i++)
				{
					XmlReader.Element clientNode = node.getChild(i);
					if ("client".equals(clientNode.getName()))
					{
						// Defaults to 1 when absent, and is stored on the client apart from the
						// number of channel elements that follow.
						int channels = clientNode.getIntAttribute("channels", 1);
						SoundConfig.ClientConfig client = new SoundConfig.ClientConfig(channels);
						for (XmlReader.Element channelNode : clientNode.getChildrenByName("channel"))
						{
							int priority = channelNode.getIntAttribute("priority", 0);
							List<SoundConfig.SoundItem> seq = parseItems(channelNode);
							client.channels.add(new SoundConfig.ChannelEntry(priority, seq));
						}
						// A client with no channel elements is left out.
						if (!client.channels.isEmpty())
						{
							config.clients.add(client);
						}
					}
				}
				if (!config.clients.isEmpty())
				{
					// A setting is kept only if at least one client has a channel; a repeated id
					// replaces the earlier setting.
					configs.put(id, config);
				}
			}
		}
		catch (Exception e)
		{
			// Parsing stops at the first exception, but settings already added stay in the
			// returned map.
			Gdx.app.log("SoundXmlParser", "Falha parseando " + file.path(), e);
		}
		return configs;
	}

	public static SoundConfig.SoundBreak parseBreak(XmlReader.Element node
	)
	{
		String lenStr = node.getAttribute("length", "1");
		PercentValue lenPct = PercentValue.parse(lenStr, 1f);
		String reps = node.getAttribute("repetitions", "");
		// Only the word infinite, in any letter case, sets endless repetition; a number or a
		// missing attribute gives false.
		boolean infiniteReps = "infinite".equalsIgnoreCase(reps);
		return new SoundConfig.SoundBreak(lenPct, infiniteReps);
	}

	public static SoundConfig.SoundItem parseItem(XmlReader.Element node
	)
	{
		String tag = node.getName();
		if ("sound".equals(tag))
		{
			return parseSound(node);
		}
		if ("break".equals(tag))
		{
			return parseBreak(node);
		}
		if ("list".equals(tag))
		{
			String reps = node.getAttribute("repetitions", "");
			boolean infiniteReps = "infinite".equalsIgnoreCase(reps);
			// Nested lists and randomize blocks recurse through parseItems and parseItem, so they
			// may nest to any depth.
			List<SoundConfig.SoundItem> subItems = parseItems(node);
			return new SoundConfig.SoundList(subItems, infiniteReps);
		}
		if ("randomize".equals(tag))
		{
			SoundConfig.RandomSelection rs = new SoundConfig.RandomSelection();
			for (int i = 0; i < node.getChildCount(); i++)
			{
				XmlReader.Element child = node.getChild(i);
				SoundConfig.SoundItem item = parseItem(child);
				if (item != null)
				{
					// The weight is read from the child element itself and defaults to 100 when
					// absent.
					int prob = child.getIntAttribute("probability", 100);
					rs.add(item, prob);
				}
			}
			// An empty randomize falls through to return null, as do unknown tags.
			if (!rs.items.isEmpty())
			{
				return rs;
			}
		}
		return null;
	}

	public static List<SoundConfig.SoundItem> parseItems(XmlReader.Element parent
	)
	{
		List<SoundConfig.SoundItem> out = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			XmlReader.Element child = parent.getChild(i);
			SoundConfig.SoundItem item = parseItem(child);
			if (item != null)
			{
				out.add(item);
			}
		}
		return out;
	}

	public static SoundConfig.SoundFile parseSound(XmlReader.Element node
	)
	{
		String file = node.getAttribute("file", null);
		// A sound without a file name returns null and is dropped by the caller.
		if (file == null || file.isEmpty())
		{
			return null;
		}
		String volumeStr = node.getAttribute("volume", "100");
		PercentValue volume = PercentValue.parsePercent(volumeStr, 100f);
		// The fade-in is 0 and the volume text is "100" when those attributes are absent.
		float fadeIn = node.getFloatAttribute("fadeInDuration", 0f);
		String reps = node.getAttribute("repetitions", "");
		boolean infiniteReps = "infinite".equalsIgnoreCase(reps);
		return new SoundConfig.SoundFile(file, volume, fadeIn, infiniteReps);
	}
}
