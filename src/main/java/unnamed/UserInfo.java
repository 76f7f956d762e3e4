/*
 * Holds a contact's profile fields, filled from info replies, together with presence data: status,
 * addresses, port and flags. refresh redraws the user-info window from the profile fields.
 * getStatusIcon and getStatusText build a fresh Presence from the raw status on every call.
 */
package unnamed;

/** What is known of a contact: the fields of its info replies and of its presence. */
public final class UserInfo
{
	public static final UserInfo EMPTY = new UserInfo(null);
	public String uin, nickname, firstName, lastName, email, city, state, phone, fax, street, zip,
		occupation, company, department, position, website, address, address2, notes, hobbies,
		interests, language, version;
	public int gender;
	public byte timeZone;
	/** Seconds. */
	public long memberSince, onlineTime, idleTime;
	int status, internalIp, externalIp, port, cookie, flags, dcVersion;

	public UserInfo(UserInfo from)
	{
		// With no source, every field keeps its default except status, which starts at 0xFFFF0000.
		copy(from == null ? this : from);
		if (from == null) status = 0xFFFF0000;
	}

	private void copy(UserInfo f)
	{
		uin = f.uin; nickname = f.nickname; firstName = f.firstName; lastName = f.lastName;
		email = f.email; city = f.city; state = f.state; phone = f.phone; fax = f.fax;
		street = f.street; zip = f.zip; occupation = f.occupation; company = f.company;
		department = f.department; position = f.position; website = f.website;
		address = f.address; address2 = f.address2; notes = f.notes; hobbies = f.hobbies;
		interests = f.interests; language = f.language; version = f.version;
		gender = f.gender; timeZone = f.timeZone; memberSince = f.memberSince;
		onlineTime = f.onlineTime; idleTime = f.idleTime; status = f.status;
		internalIp = f.internalIp; externalIp = f.externalIp; port = f.port;
		cookie = f.cookie; flags = f.flags; dcVersion = f.dcVersion;
	}

	public void clear()
	{
		// A fresh empty info is copied into this object instead of replacing it. The object itself
		// stays the same, so refresh's identity check against the contact's info still matches.
		copy(new UserInfo(null));
	}

	/** The DC protocol version. */
	public int getVersion()
	{
		return dcVersion;
	}

	private static String ip(int a)
	{
		return (a >>> 24) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255);
	}

	public String getInternalIp()
	{
		return ip(internalIp);
	}

	public String getExternalIp()
	{
		return ip(externalIp);
	}

	public int getPort()
	{
		return port;
	}

	public int getCookie()
	{
		return cookie;
	}

	/** Flags the presence sent: 1 key exchange, 4 away text, 8 show the key's fingerprint. */
	public boolean hasFlag(int flag)
	{
		return (flags & flag) != 0;
	}

	public Icon getStatusIcon()
	{
		return Presence.update(Presence.OFFLINE, status, 0).getIcon();
	}

	public String getStatusText()
	{
		return Presence.update(Presence.OFFLINE, status, 0).getText();
	}

	/** Redraws the user-info view with the fields read so far, when it shows this info. */
	public void refresh()
	{
		MainScreen c = (MainScreen) Channel.getContact();
		// Redraws only in view mode 2, and only when the window shows this very object, not merely
		// one with equal data.
		if (Socket.viewMode != 2 || c == null || c.getInfo() != this) return;
		c.showUserInfo();
		String[] labels = { "Nick", "Name", "Email", "City", "State", "Phone", "Fax", "Street",
			"Zip", "Work", "Web", "Address", "Notes", "Hobbies", "Interests", "Gender", "Language",
			"Version" };
		// values must stay in step with labels, one value per label. Work joins four fields, and
		// gender 1 becomes the key "G1".
		String[] values = { nickname, join(firstName, lastName), email, city, state, phone, fax,
			street, zip, join(join(occupation, company), join(department, position)), website,
			join(address, address2), notes, hobbies, interests,
			gender == 0 ? null : Texts.get("G" + gender), language, version };
		Socket.window.section = "X";
		for (int i = 0; i < labels.length; i++)
		{
			// Empty or null values get no row.
			if (!TextUtil.isEmpty(values[i])) Socket.window.addRow(labels[i], null, values[i]);
		}
		Socket.window.layout();
	}

	private static String join(String a, String b)
	{
		// Joins with one space and drops an empty side: ("Bob", "Baker") gives "Bob Baker", and
		// (null, "x") gives "x".
		return TextUtil.isEmpty(a) ? b : TextUtil.isEmpty(b) ? a : a + " " + b;
	}
}
