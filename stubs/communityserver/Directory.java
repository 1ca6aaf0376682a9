// Stand-in: the user directory of the community server stand-in, read from a text file.
package communityserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The users and public groups of the community. The file has one entry a line; blank lines and
 * lines starting with # are skipped:
 * <pre>
 * user = id | password | name | mail | title | company | phone | location [| photo file]
 * group = id | name | member ids, comma separated
 * </pre>
 */
public class Directory {

	public static class User {
		public final String id, password, name, mail, title, company, phone, location;

		// the photo file, beside the directory file; null for none
		public final File photo;

		User(String[] f, File folder) {
			id = f[0];
			password = f[1];
			name = f[2];
			mail = f[3];
			title = f[4];
			company = f[5];
			phone = f[6];
			location = f[7];
			photo = f.length > 8 && f[8].length() > 0 ? new File(folder, f[8]) : null;
		}
	}

	public static class Group {
		public final String id, name;
		public final List<String> members = new ArrayList<String>();

		Group(String[] f) {
			id = f[0];
			name = f[1];
			for (String member : f[2].split(",")) {
				if (member.trim().length() > 0) {
					members.add(member.trim());
				}
			}
		}
	}

	private final Map<String, User> m_users = new LinkedHashMap<String, User>();

	private final Map<String, Group> m_groups = new LinkedHashMap<String, Group>();

	public Directory(String fileName) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
			new FileInputStream(fileName), StandardCharsets.UTF_8));
		try {
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int eq = line.indexOf('=');
				String kind = eq < 0 ? "" : line.substring(0, eq).trim();
				String[] f = line.substring(eq + 1).split("\\|", -1);
				for (int i = 0; i < f.length; i++) {
					f[i] = f[i].trim();
				}
				if (kind.equals("user") && (f.length == 8 || f.length == 9)) {
					User user = new User(f, new File(fileName).getAbsoluteFile().getParentFile());
					m_users.put(user.id, user);
				} else if (kind.equals("group") && f.length == 3) {
					Group group = new Group(f);
					m_groups.put(group.id, group);
				} else {
					throw new IOException(fileName + ":" + lineNo + ": not a user or group entry");
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * @return the user with the id, or null
	 */
	public User getUser(String id) {
		return m_users.get(id);
	}

	public Collection<User> getUsers() {
		return m_users.values();
	}

	public Collection<Group> getGroups() {
		return m_groups.values();
	}

	/**
	 * @return the group with the id, or null
	 */
	public Group getGroup(String id) {
		return m_groups.get(id);
	}
}
