/*
 * Converts JSON text and server response objects into the app's chat and game model objects, and
 * also offers getters that do not throw on JSON errors. The low-level helpers wrap org.json calls.
 * On a JSONException they log a warning through TordeRioLog and return a caller-supplied default
 * or null. The parse methods read a top-level "data" object (parseLanguage takes a bare array
 * instead) and copy its fields onto new entities through setters. They print the stack trace
 * rather than throw, so callers get empty lists, partly filled objects or null instead of an
 * exception. No state is kept between calls.
 */
package com.torderio.android.core.utility;

import android.text.TextUtils;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.Subscription.SubscribeTopic;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.entity.Game;
import com.torderio.android.core.entity.Player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and caches nothing, so every call reads the JSON it is given afresh.
 */
public class JSONUtil {

    /**
     * Returns null instead of throwing when content is not a valid JSON object, for example an
     * array literal or truncated text, so callers must null-check the result before using it.
     */
    public static JSONObject createJSONObject(String content) {
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return null;
        }
    }

    /**
     * Same contract as createJSONObject, but for array text: a string that starts with "{" yields
     * null here.
     */
    public static JSONArray createJSONArray(String content) {
        try {
            return new JSONArray(content);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return null;
        }
    }

    /**
     * The default is returned whenever org.json throws, for example for a missing key; the warning
     * is logged so the failed lookup is not silent.
     */
    public static String getString(JSONObject json, String name, String defaultValue) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Index form: an index outside 0..length-1 makes getString throw, so the default comes back.
     */
    public static String getString(JSONArray json, int index , String defaultValue){
    	  try {
              return json.getString(index);
          } catch (JSONException e) {
              TordeRioLog.w(e.getMessage());
              return defaultValue;
          }
    }
    /**
     * Returns defaultValue when the key is absent or its value cannot be read as a boolean, and
     * logs the reason.
     */
    public static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
        try {
            return json.getBoolean(name);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
    }
    
    /**
     * Array form of getBoolean: an out-of-range index or a non-boolean entry gives the default.
     */
    public static boolean getBoolean(JSONArray json, int index , boolean defaultValue){
  	  try {
            return json.getBoolean(index);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
  }

    /**
     * A fractional number is cut to its integer part, so a stored 3.7 reads as 3; only a failed
     * read yields defaultValue.
     */
    public static int getInt(JSONObject json, String name, int defaultValue) {
        try {
            return json.getInt(name);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Index form of getInt, with the same truncation and the same fallback.
     */
    public static int getInt(JSONArray json, int index, int defaultValue) {
        try {
            return json.getInt(index);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Reads as a long, so a value past Integer.MAX_VALUE, such as 3000000000, keeps its size; on
     * failure the default is returned.
     */
    public static long getLong(JSONObject json, String name, long defaultValue) {
        try {
            return json.getLong(name);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Index form of getLong, with the same fallback to defaultValue.
     */
    public static long getLong(JSONArray json, int index, long defaultValue) {
        try {
            return json.getLong(index);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Returns the value as a double; a missing key or an unreadable value gives back the caller's
     * default.
     */
    public static double getDouble(JSONObject json, String name, double defaultValue) {
        try {
            return json.getDouble(name);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Index form of getDouble; an out-of-range index also returns the default.
     */
    public static double getDouble(JSONArray json, int index, double defaultValue) {
        try {
            return json.getDouble(index);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Unlike the scalar getters there is no default: a missing key or a non-object value yields
     * null, which callers must check before chaining further lookups.
     */
    public static JSONObject getJSONObject(JSONObject json, String name) {
        try {
            return json.getJSONObject(name);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return null;
        }
    }

    /**
     * Index form: returns null for an out-of-range index or a non-object entry.
     */
    public static JSONObject getJSONObject(JSONArray json, int index) {
        try {
            return json.getJSONObject(index);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return null;
        }
    }

    /**
     * Returns null rather than an empty array, so any loop over the result needs a null check
     * first.
     */
    public static JSONArray getJSONArray(JSONObject json, String name) {
        try {
            return json.getJSONArray(name);
        } catch (JSONException e) {
            TordeRioLog.w(e.getMessage());
            return null;
        }
    }
    /**
     * Returns null only when "data" is missing. Once the Player exists, a missing later field
     * stops the setters at that point and the partly filled Player is still returned. For example,
     * a missing "useAlias" leaves the alias, vip level and follower count unset.
     */
    public static Player parseUserInfo(JSONObject json) {
		Player user = null;
		try {
			JSONObject data = json.getJSONObject("data");
			user = new Player();
			user.setAvatar(data.getString("avatar"));
			user.setName(data.getString("fullname"));
			user.setUserId(data.getString("userId"));
			user.setUseAlias(data.getString("useAlias"));
			user.setDefaultAlias(data.getString("defaultAlias"));
			user.setVip(data.getInt("vipLevel"));
			user.setTotalFollowers(data.getInt("totalFollower"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return user;

	}
    
    /**
     * Same pattern as parseUserInfo: null when "data" is absent, otherwise a Game filled in up to
     * the first missing required field.
     */
    public static Game parseGameInfo(JSONObject json) {
		Game game = null;
		try {
			JSONObject data = json.getJSONObject("data");
			game = new Game();

			game.setIcon(data.getString("icon"));
			game.setGameId(data.getString("gameId"));
			game.setName(data.getString("name"));
			game.setTotalPlayers(data.getInt("totalPlayer"));
			game.setTotalClans(data.getInt("totalClan"));
			// The alias block is optional: an absent key or an empty object {} leaves the alias
			// fields unset. A non-empty alias missing any of its three keys throws and ends
			// parsing at that point.
			if (data.has("alias")) {
				JSONObject alias = data.getJSONObject("alias");
				if(alias.length() > 0){
					game.setAliasAvatar(alias.getString("avatar"));
					game.setAliasId(alias.getString("aliasId"));
					game.setAliasName(alias.getString("alias"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return game;
	}
    /**
     * Stops at the first entry missing "avatar", "fullname" or "userId" and returns the players
     * collected before it; an absent "data" or "players" gives an empty list.
     */
    public static List<Player> parsePlayers(JSONObject json) {

		List<Player> players = new ArrayList<Player>();
		try {
			JSONObject data = json.getJSONObject("data");
			JSONArray playersArr = data.getJSONArray("players");
			int length = playersArr.length();

			for (int i = 0; i < length; i++) {
				JSONObject playerObj = playersArr.getJSONObject(i);
				Player player = new Player();
				player.setAvatar(playerObj.getString("avatar"));
				player.setName(playerObj.getString("fullname"));
				player.setUserId(playerObj.getString("userId"));
				// The three flags are optional, so a missing one keeps the Player's own default
				// instead of failing the whole list.
				if(playerObj.has("aliasId")){
					player.setAliasId(playerObj.getString("aliasId"));
				}
				
				if(playerObj.has("followed")){
					player.setFollowed(playerObj.getBoolean("followed"));
				}
				
				if(playerObj.has("followedMe")){
					player.setFollowedMe(playerObj.getBoolean("followedMe"));
				}
				
				players.add(player);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return players;

	}
    /**
     * Every clan field is required; one incomplete clan ends the loop, and the clans parsed before
     * it are returned.
     */
    public static List<Clan> parseClans(JSONObject json) {
		List<Clan> clans = new ArrayList<Clan>();
		try {
			JSONObject data = json.getJSONObject("data");
			JSONArray arr = data.getJSONArray("clans");
			int length = arr.length();
			for(int i=0; i< length; i++){
				JSONObject clanObj = arr.getJSONObject(i);
				Clan clan = new Clan();
				clan.setImage(clanObj.getString("image"));
				clan.setName(clanObj.getString("name"));
				clan.setClanId(clanObj.getString("clanId"));
				clan.setTotalMember(clanObj.getInt("totalMember"));
				clan.setCover(clanObj.getString("cover"));
				clans.add(clan);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return clans;
    }
    
    /**
     * Errors are caught per entry here, so a malformed language is skipped and the rest are still
     * parsed; a null array gives an empty list.
     */
    public static List<Language> parseLanguage(JSONArray json){
    	List<Language> langList = new ArrayList<Language>();
    	int length = json == null ? 0 : json.length();
    	for(int i=0; i<length; i++){
    		try {
				JSONObject langObj = json.getJSONObject(i);
				Language language = new Language();
				language.setFlag(langObj.getString("flag"));
				language.setCode(langObj.getString("code"));
				language.setName(langObj.getString("name"));
				// The download URL comes from each entry's "data" key.
				language.setDownloadUrl(langObj.getString("data"));
				langList.add(language);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return langList;
    }
    
    /**
     * The "options" and "lastMsg" objects are required for every topic, while "time" and the last
     * message's "fullname" and "text" are optional; the first topic missing a required key ends
     * the list.
     */
    public static List<TopicEntity> parseRecentChat(JSONObject json){
    	List<TopicEntity> topics = new ArrayList<TopicEntity>();
    	try {
			JSONObject data = json.getJSONObject("data");
			JSONArray topicArr = data.getJSONArray("topics");
			int length = topicArr.length();
			for(int i=0; i < length; i++){
				// Reset for each topic so that a topic without a sender or text does not inherit
				// the previous topic's values.
				String lastMessage = "";
				String lastMessageBy = "";
				JSONObject topicObj = topicArr.getJSONObject(i);
				TopicEntity topic = new TopicEntity();
				topic.setName(topicObj.getString("name"));
				topic.setType(topicObj.getString("type"));
				topic.setTopicId(topicObj.getString("topicId"));
				topic.setImage(topicObj.getString("image"));
				topic.setPathPub(topicObj.getString("pathPub"));
				topic.setUnread(topicObj.getBoolean("unread"));
				JSONObject option = topicObj.getJSONObject("options");
				topic.setQos(option.getInt("qos"));
				if(topicObj.has("time")){
					topic.setTime(topicObj.getString("time"));
				}
				
				
				JSONObject lastMsgObj = topicObj.getJSONObject("lastMsg");
				if(lastMsgObj.has("fullname")){
					lastMessageBy = lastMsgObj.getString("fullname");
				}
				
				if(lastMsgObj.has("text")){
					lastMessage = lastMsgObj.getString("text");
				}
				
				
				// Topics of type "user" show only the text; every other type prefixes the sender.
				// For example, fullname "guest" and text "hi" give "guest: hi", and with both
				// missing the result is ": ".
				if(topicObj.getString("type").equals("user")){
					topic.setLastMessage(lastMessage);
				}else{
				    topic.setLastMessage(lastMessageBy+ ": " + lastMessage );
				}
				
				
				topics.add(topic);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
   	
    	return topics;
    }
    
    /**
     * Each People gets either an alias id or a user id, never both: when "aliasId" is present,
     * "userId" is not read at all.
     */
    public static List<People> parseGamePlayers(JSONObject json) {
	List<People> buddieList = new ArrayList<People>();
	try {
	    JSONObject data = json.getJSONObject("data");
	    JSONArray array = data.getJSONArray("users");
	    int length = array.length();
	    for (int i = 0; i < length; i++) {
		JSONObject userObj = array.getJSONObject(i);
		People user = new People();
		user.setAvatar(userObj.getString("avatar"));
		user.setName(userObj.getString("fullname"));
		if(userObj.has("aliasId")){
			user.setAliasId(userObj.getString("aliasId"));
		}else{
			user.setUserId(userObj.getString("userId"));
		}
		
		// A user without a "level" key gets level 1 rather than the People default.
		if(userObj.has("level")){
			user.setLevel(userObj.getInt("level"));
		}
		
		else{
		    user.setLevel(1);
		}
		
		
		buddieList.add(user);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return buddieList;
}
/**
 * Each clan needs all the listed fields plus a "creator" object holding "userId"; the first
 * incomplete clan stops parsing, and earlier clans are kept.
 */
public static List<Clan> parseGameClansList(JSONObject json){
    List<Clan> clanList = new ArrayList<Clan>();
	Clan cl = null;
	try {
	    JSONObject dataObj = json.getJSONObject("data");
	    JSONArray clanArr = dataObj.getJSONArray("clans");
	    int length = clanArr.length();
	    if (length > 0) {
		for (int i = 0; i < length; i++) {
		    JSONObject clanObj = clanArr.getJSONObject(i);
		    // A new Clan is created for each entry, so the list elements are distinct objects even
		    // though the variable is reused.
		    cl =new Clan();
		    cl.setClanId(clanObj.getString("clanId"));
		    cl.setName(clanObj.getString("name"));
		    cl.setImage(clanObj.getString("image"));
		    cl.setTotalMember(clanObj.getInt("totalMember"));
		    cl.setStatus(clanObj.getString("status"));
			cl.setMemberStatus(clanObj.getString("memberStatus"));
			cl.setRole(clanObj.getString("role"));
			
			JSONObject creatorObj = clanObj.getJSONObject("creator");
			cl.setCreatorId(creatorObj.getString("userId"));

		    clanList.add(cl);
		}
	    }

	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return clanList;
}

    /**
     * Builds the message list in reverse array order, so an array [m1, m2, m3] becomes the list
     * [m3, m2, m1]. Every entry must carry "from" and "type", system notices included. Unknown
     * types are skipped without error, while a missing required field ends parsing and returns
     * what was built so far.
     */
    public static List<Message> parseMessages(JSONObject json) {
	List<Message> messageList = new ArrayList<Message>();
	try {
	    JSONObject data = json.getJSONObject("data");
	    JSONArray array = data.getJSONArray("messages");
	    // Declared outside the loop and cleared at its end; only one of the two is set per
	    // message, depending on whether "from" has "aliasId".
	    String fromUserId = null;
	    String fromAliasId = null;
	    int length = array.length();
	    for (int i = length - 1; i >= 0; i--) {
		JSONObject messageObj = array.getJSONObject(i);
		// Read before the type is known, so even an add_user or kick_user entry without "from"
		// stops the whole parse.
		JSONObject fromObj = messageObj.getJSONObject("from");
		String type = messageObj.getString("type");
		if (fromObj.has("aliasId")) {
		    fromAliasId = fromObj.getString("aliasId");
		} else {
		    fromUserId = fromObj.getString("userId");
		}

		if (TextUtils.equals(type, "text")) {
		    TextMessage textMessage = new TextMessage();
		    textMessage.setText(messageObj.getString("text"));
		    // colors given with a leading "#" fall back to black
		    if (messageObj.has("textColor")) {
			if (messageObj.getString("textColor").contains("#")) {
			    textMessage.setTextColor(ColorParser.CHAT_BLACK);
			} else {
			    textMessage.setTextColor(messageObj.getString("textColor"));
			}
		    } else {
			textMessage.setTextColor(ColorParser.CHAT_BLACK);
		    }

		    textMessage.setTimestamp(messageObj.getString("timestamp"));
		    textMessage.setMessageId(messageObj.getString("messageId"));
		    textMessage.setFromUserAvatar(fromObj.getString("avatar"));
		    textMessage.setFromUserId(fromUserId);
		    textMessage.setFromAliasId(fromAliasId);
		    textMessage.setFromUserName(fromObj.getString("fullname"));
		    textMessage.setType(type);
		    textMessage.setStatus(0);
		    messageList.add(textMessage);

		} else if (TextUtils.equals(type, "add_user") || TextUtils.equals(type, "kick_user")) {
		    TextMessage textMessage = new TextMessage();
		    textMessage.setText(messageObj.getString("text"));
		    textMessage.setType(type);
		    textMessage.setTimestamp(messageObj.getString("timestamp"));
		    if (messageObj.has("messageId")) {
			textMessage.setMessageId(messageObj.getString("messageId"));
		    }

		    textMessage.setStatus(0);
		    messageList.add(textMessage);
		} else if (TextUtils.equals(type, "sticky")) {
		    // The sticker id is read from "emojiId" and passed through the constructor rather than
		    // a setter.
		    StickerMessage stickerMessage = new StickerMessage(messageObj.getString("emojiId"));
		    stickerMessage.setType(type);
		    stickerMessage.setTimestamp(messageObj.getString("timestamp"));
		    stickerMessage.setMessageId(messageObj.getString("messageId"));
		    stickerMessage.setFromUserAvatar(fromObj.getString("avatar"));
		    stickerMessage.setFromUserId(fromUserId);
		    stickerMessage.setFromAliasId(fromAliasId);
		    stickerMessage.setFromUserName(fromObj.getString("fullname"));
		    stickerMessage.setStatus(0);
		    messageList.add(stickerMessage);
		} else if (TextUtils.equals(type, "image")) {
		    ImageMessage imageMessage = new ImageMessage();
		    // For images, attachmentId, height and width are optional, while thumb, url, messageId
		    // and timestamp are required.
		    if (messageObj.has("attachmentId")) {
			imageMessage.setAttachmentId(messageObj.getString("attachmentId"));
		    }

		    if (messageObj.has("height")) {
			imageMessage.setHeight(messageObj.getInt("height"));
		    }

		    if (messageObj.has("width")) {
			imageMessage.setWidth(messageObj.getInt("width"));
		    }

		    imageMessage.setThumb(messageObj.getString("thumb"));
		    imageMessage.setUrl(messageObj.getString("url"));
		    imageMessage.setType(type);
		    imageMessage.setMessageId(messageObj.getString("messageId"));
		    imageMessage.setTimestamp(messageObj.getString("timestamp"));
		    imageMessage.setFromUserAvatar(fromObj.getString("avatar"));
		    imageMessage.setFromUserId(fromUserId);
		    imageMessage.setFromAliasId(fromAliasId);
		    imageMessage.setFromUserName(fromObj.getString("fullname"));
		    imageMessage.setStatus(0);
		    messageList.add(imageMessage);

		} else if (TextUtils.equals(type, "voice")) {
		    // Voice entries require an attachmentId, and "length" is read as a long.
		    VoiceMessage voiceMessage = new VoiceMessage();
		    voiceMessage.setAttachmentId(messageObj.getString("attachmentId"));
		    voiceMessage.setUrl(messageObj.getString("url"));
		    voiceMessage.setType(type);
		    voiceMessage.setMessageId(messageObj.getString("messageId"));
		    voiceMessage.setTimestamp(messageObj.getString("timestamp"));
		    voiceMessage.setFromUserAvatar(fromObj.getString("avatar"));
		    voiceMessage.setFromUserId(fromUserId);
		    voiceMessage.setFromAliasId(fromAliasId);
		    voiceMessage.setFromUserName(fromObj.getString("fullname"));
		    voiceMessage.setLength(messageObj.getLong("length"));
		    voiceMessage.setStatus(0);
		    messageList.add(voiceMessage);

		}

		// Clearing both ids here keeps one message's sender from carrying into the next. Without
		// it, an alias sender followed by a user sender would leave both ids set on the second
		// message.
		fromAliasId = null;
		fromUserId = null;

	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return messageList;
    }

    /**
     * Returns a TopicEntity even when "data" is missing, because the entity is created before any
     * read; a failure leaves it with only the fields set up to that point.
     */
    public static TopicEntity parseTopicInfo(JSONObject json) {
	TopicEntity chatTopic = null;
	try {
	    chatTopic = new TopicEntity();
	    JSONObject data = json.getJSONObject("data");
	    String topicId = data.getString("topicId");
	    String name = data.getString("name");
	    String image = data.getString("image");
	    // Notifications default to on when the key is absent.
	    if (data.has("notification")) {
		chatTopic.setNotification(data.getBoolean("notification"));
	    } else {
		chatTopic.setNotification(true);
	    }

	    String type = data.getString("type");
	    String pathPub = data.getString("pathPub");
	    JSONObject option = data.getJSONObject("options");
	    int qos = option.getInt("qos");
	    // The required values are first read into locals, so if any one of them, such as
	    // "options", is missing, none of these setters run and only the notification flag is set.
	    chatTopic.setImage(image);
	    chatTopic.setName(name);
	    chatTopic.setPathPub(pathPub);
	    chatTopic.setQos(qos);
	    chatTopic.setTopicId(topicId);
	    chatTopic.setType(type);

	    // subType, creator, pathSub, game and alias are optional, but once one of these objects is
	    // present, every key read from it is required.
	    if (data.has("subType")) {
		chatTopic.setSubType(data.getString("subType"));
	    }

	    if (data.has("creator")) {
		JSONObject creatorObj = data.getJSONObject("creator");
		chatTopic.setCreatorId(creatorObj.getString("userId"));
		chatTopic.setCreatorAvatar(creatorObj.getString("avatar"));
		chatTopic.setCreatorName(creatorObj.getString("fullname"));
	    }

	    if (data.has("pathSub")) {
		chatTopic.setPathSub(data.getString("pathSub"));
	    }

	    if (data.has("game")) {
		JSONObject gameObj = data.getJSONObject("game");
		chatTopic.setGamePackageName(gameObj.getString("bundleId"));
		chatTopic.setGameIcon(gameObj.getString("icon"));
		chatTopic.setGameId(gameObj.getString("gameId"));
		chatTopic.setGameName(gameObj.getString("name"));
	    }

	    if (data.has("alias")) {
		JSONObject aliasObj = data.getJSONObject("alias");
		chatTopic.setAliasName(aliasObj.getString("alias"));
		chatTopic.setAliasId(aliasObj.getString("aliasId"));
		chatTopic.setAliasAvatar(aliasObj.getString("avatar"));
	    }

	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return chatTopic;
    }

    /**
     * Returns an ArrayList in which only avatar and fullname are required per user, so a user may
     * carry a userId, an aliasId, both or neither.
     */
    public static ArrayList<UserEntity> parseChatUserList(JSONObject json) {
	ArrayList<UserEntity> users = new ArrayList<UserEntity>();
	try {
	    JSONObject data = json.getJSONObject("data");
	    JSONArray array = data.getJSONArray("users");
	    int length = array.length();
	    for (int i = 0; i < length; i++) {
		UserEntity user = new UserEntity();
		JSONObject userObj = array.getJSONObject(i);
		user.setAvatar(userObj.getString("avatar"));
		user.setDisplayName(userObj.getString("fullname"));
		if (userObj.has("userId")) {
		    user.setUserId(userObj.getString("userId"));
		}
		if (userObj.has("aliasId")) {
		    user.setAliasId(userObj.getString("aliasId"));
		}

		if (userObj.has("role")) {
		    user.setRole(userObj.getString("role"));
		}

		if (userObj.has("level")) {
		    user.setLevel(userObj.getInt("level"));
		}

		users.add(user);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return users;

    }

    /**
     * Builds sticker packs, each holding its own stickers. A bad emoji in any pack aborts the
     * whole parse, dropping that pack and all later ones.
     */
    public static List<StickerPack> parseMyStickers(JSONObject response) {
	List<StickerPack> stickerPacks = new ArrayList<StickerPack>();
	try {
	    JSONObject data = response.getJSONObject("data");
	    JSONArray array = data.getJSONArray("stickers");
	    int length = array.length();
	    for (int i = 0; i < length; i++) {
		StickerPack stickerPack = new StickerPack();
		JSONObject stickerObj = array.getJSONObject(i);
		stickerPack.setTabIcon(stickerObj.getString("icon"));
		stickerPack.setStickerPackId(stickerObj.getString("stickerId"));
		stickerPack.setName(stickerObj.getString("name"));
		JSONArray emojiArr = stickerObj.getJSONArray("emojis");
		int emojiLength = emojiArr.length();
		// A fresh list for each pack keeps one pack's stickers out of another.
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();
		for (int j = 0; j < emojiLength; j++) {
		    JSONObject emojiObj = emojiArr.getJSONObject(j);
		    Sticker sticker = new Sticker();
		    sticker.setStickerId(emojiObj.getString("emojiId"));
		    sticker.setStickerUrl(emojiObj.getString("url"));
		    stickers.add(sticker);

		}
		stickerPack.setStickers(stickers);
		stickerPacks.add(stickerPack);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return stickerPacks;
    }

    /**
     * Creates the Subscription before reading anything, so the result is non-null for non-null
     * input. Values are gathered into locals and assigned only after every read has succeeded, so
     * a missing field leaves all fields at their defaults rather than a mix.
     */
    public static Subscription parseSubscriptions(JSONObject json) {
	Subscription subscription = null;
	try {
	    subscription = new Subscription();
	    JSONObject data = json.getJSONObject("data");
	    JSONObject willObj = data.getJSONObject("will");
	    String willTopicName = willObj.getString("topic");
	    String payload = willObj.getString("payload");
	    int willQos = willObj.getInt("qos");
	    Subscription.Will will = new Subscription.Will();
	    will.topic = willTopicName;
	    will.payload = payload;
	    will.qos = willQos;
	    String host = data.getString("host");
	    int port = data.getInt("port");
	    JSONArray array = data.getJSONArray("subscriptions");
	    ArrayList<SubscribeTopic> topics = new ArrayList<SubscribeTopic>();
	    int length = array.length();
	    // Each subscription entry needs both "topic" and "qos"; one incomplete entry throws before
	    // any field of the Subscription is assigned.
	    for (int i = 0; i < length; i++) {
		JSONObject subObj = array.getJSONObject(i);
		SubscribeTopic topic = new SubscribeTopic();
		topic.topicName = subObj.getString("topic");
		topic.qos = subObj.getInt("qos");
		topics.add(topic);
	    }
	    String clientId = data.getString("clientId");
	    JSONObject authObj = data.getJSONObject("auth");
	    String username = authObj.getString("username");
	    String password = authObj.getString("password");
	    // The assignments start only here, after the will, host, port, topics, clientId and auth
	    // have all been read.
	    subscription.clientId = clientId;
	    subscription.host = host;
	    subscription.port = port;
	    subscription.password = password;
	    subscription.will = will;
	    subscription.topics = topics;
	    subscription.username = username;
	    // Read after the other assignments, so a missing "encrypt" leaves every other field filled
	    // and only this one unset.
	    subscription.encrypt = data.getString("encrypt");

	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return subscription;
    }
}
