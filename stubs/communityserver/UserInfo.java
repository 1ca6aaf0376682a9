// Stand-in: the user info service of the community server stand-in, answering with the details of directory users.
package communityserver;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.util.Base64Encoder;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.userinfo.UserInfoEvent;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers a query with the asked fields of the directory user, in the XML of the user info
 * service: Name, MailAddress, Title, Company, Telephone and Address as text, and Photo as the
 * image file of the user in Base64. A field the user lacks, or of another name, comes with an
 * error; a user the directory lacks is UNKNOWN. The messages are those of UserInfoEvent.
 */
public class UserInfo extends Service {

	private static Logger m_logger = Logger.getLogger("communityserver");

	public void channelCreated(ServerChannel channel, byte[] data) {
		channel.accept(EncLevel.ENC_LEVEL_NONE, null);
	}

	public void received(ServerChannel channel, short msgType, byte[] data) {
		if (msgType != SvcTypes.USERINFO_MSG_BASIC) {
			return;
		}
		try {
			UserInfoEvent query = new UserInfoEvent(this, UserInfoEvent.QUERY, new NdrInputStream(data));
			String id = query.getUserId().getId().getId();
			Directory.User user = channel.getCreator().getServer().getDirectory().getUser(id);
			StringBuilder xml = new StringBuilder("<userinfo><user id=\"").append(escape(id));
			if (user == null) {
				xml.append("\" error=\"UNKNOWN\"/>");
			} else {
				xml.append("\">");
				for (String field : query.getFields()) {
					appendField(xml, user, field);
				}
				xml.append("</user>");
			}
			xml.append("</userinfo>");
			UserInfoEvent reply = new UserInfoEvent(this, UserInfoEvent.QUERIED, query.getUserId(),
				new String[0], xml.toString());
			NdrOutputStream out = new NdrOutputStream();
			reply.dump(out);
			channel.send(UserInfoEvent.REPLY, out.toByteArray());
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad user info message", e);
			}
		}
	}

	private static void appendField(StringBuilder xml, Directory.User user, String field) {
		String type = "text/plain";
		String value = null;
		switch (field.toLowerCase()) {
			case "name":
				value = user.name;
				break;
			case "mailaddress":
				value = user.mail;
				break;
			case "title":
				value = user.title;
				break;
			case "company":
				value = user.company;
				break;
			case "telephone":
				value = user.phone;
				break;
			case "address":
				value = user.location;
				break;
			case "photo":
				if (user.photo != null) {
					type = URLConnection.guessContentTypeFromName(user.photo.getName());
					try {
						value = Base64Encoder.encode(Files.readAllBytes(user.photo.toPath()));
					} catch (IOException e) {
						if (m_logger.isLoggable(Level.WARNING)) {
							m_logger.logp(Level.WARNING, UserInfo.class.getName(), "appendField",
								"Cannot read " + user.photo, e);
						}
					}
				}
				break;
		}
		xml.append("<field name=\"").append(escape(field)).append("\" type=\"").append(type);
		if (value == null || value.length() == 0) {
			xml.append("\" error=\"NOT_FOUND\"/>");
		} else {
			xml.append("\">").append(escape(value)).append("</field>");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
