/*
 * Fetches a user's details. start sends a single meta request carrying the user id read from a
 * MainScreen, and handle parses the replies into info. Each reply of subtype 2010 carries one
 * section chosen by a leading type (200, 210, 220, 230 or 240), and each section that parses
 * without error counts as one answer. The task reports complete after five answers and timed out
 * ten seconds after the request. After every matching reply, parsed or not, info is pushed back to
 * the MainScreen and refreshed.
 */
package unnamed;

import java.io.DataInputStream;

public final class UserInfoTask extends ProtocolHandler {
    /**
     * Counts sections parsed without error; isComplete needs five, and a repeated section type
     * counts again.
     */
    private int answerCount = 0;

    /** timestamp of last action. */
    private long lastRequestTime;
    private SessionHolder host;

    public UserInfo info;

    /**
     * conn must be a MainScreen; info starts from a UserInfo built from its current info, so
     * fields absent from the replies keep their earlier values.
     */
    public UserInfoTask(SessionHolder conn) {
        host = conn;
        info = new UserInfo(((MainScreen) conn).getInfo());
        info.uin = ((MainScreen) host).getUin();
    }

    /**
     * The uin string must parse as a long; otherwise NumberFormatException escapes before anything
     * is sent.
     */
    public final void start() throws ProtocolException {
        final short CLI_INFO_DIRECT = 1202;
        PacketBuilder builder = new PacketBuilder();
        MetaPacket packet;

        builder.writeShort(CLI_INFO_DIRECT);
        builder.writeId(Long.parseLong(info.uin));

        packet = new MetaPacket(context.channel,
            2000,
            new byte[0], builder.toByteArray());

        dispatch(packet);
        // The timestamp is taken only after dispatch, so isTimedOut measures from the send; before
        // start it stays 0 and the task already counts as timed out.
        lastRequestTime = System.currentTimeMillis();
    }

    public final boolean handle(Message p) {
        final int SRV_INFO_DIRECT = 2010;
        boolean handled = false;

        if (p instanceof ReplyPacket) {
            ReplyPacket packet = (ReplyPacket) p;

            if (packet.subtype != SRV_INFO_DIRECT) {
                return false;
            }

            DataInputStream istream = PacketBuilder.openStream(packet.getBody());
            int type;

            try {
                type = PacketBuilder.readInt(istream);
                // A single byte after the type is read and discarded.
                istream.readByte();

                switch (type) {
                    case 200:
                        info.nickname = PacketBuilder.readString(istream);
                        info.firstName = PacketBuilder.readString(istream);
                        info.lastName = PacketBuilder.readString(istream);
                        info.email = PacketBuilder.readString(istream);
                        info.city = PacketBuilder.readString(istream);
                        info.state = PacketBuilder.readString(istream);
                        info.phone = PacketBuilder.readString(istream);
                        info.fax = PacketBuilder.readString(istream);
                        info.street = PacketBuilder.readString(istream);
                        info.zip = PacketBuilder.readString(istream);

                        answerCount++;
                        handled = true;
                        break;
                    case 210:
                        info.occupation = PacketBuilder.readString(istream);
                        info.company = PacketBuilder.readString(istream);
                        info.department = PacketBuilder.readString(istream);
                        info.position = PacketBuilder.readString(istream);
                        info.website = PacketBuilder.readString(istream);

                        // One string and one int between website and address are read and
                        // discarded.
                        PacketBuilder.readString(istream);
                        PacketBuilder.readInt(istream);

                        info.address = PacketBuilder.readString(istream);
                        info.address2 = PacketBuilder.readString(istream);
                        info.notes = PacketBuilder.readString(istream);

                        answerCount++;
                        handled = true;
                        break;
                    case 230:
                        info.hobbies = PacketBuilder.readString(istream);

                        answerCount++;
                        handled = true;
                        break;
                    case 240:
                        // Blank interest names are dropped and the rest are joined with ", "; for
                        // example, entries "music", " " and "chess" give "music, chess".
                        StringBuffer buf = new StringBuffer();
                        byte count = istream.readByte();

                        for (int i = 0; i < count; i++) {
                            PacketBuilder.readInt(istream);
                            String k = PacketBuilder.readString(istream).trim();

                            if (k.length() != 0) {
                                if (buf.length() != 0) {
                                    buf.append(", ");
                                }
                                buf.append(k);
                            }
                        }
                        info.interests = buf.toString();

                        answerCount++;
                        handled = true;
                        break;
                    case 220:
                        info.gender = PacketBuilder.readInt(istream);
                        info.timeZone = istream.readByte();
                        info.language = PacketBuilder.readString(istream);

                        int update = PacketBuilder.readInt(istream);
                        byte buildMinor = istream.readByte();
                        byte buildMajor = istream.readByte();

                        // The version is major.minor.update, with minor padded to two digits; for
                        // example, update 3, minor 5 and major 1 give "1.05.3", and update 0 gives
                        // null.
                        info.version =
                            ((update != 0)?
                            (buildMajor + "." + ((buildMinor < 10)? "0": "") +
                            buildMinor + "." + update
                            ): null);

                        answerCount++;
                        handled = true;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }

            ((MainScreen) host).setInfo(info);
            // A read failure is swallowed: fields read before it keep their new values, the answer
            // is not counted and handled stays false, yet the partly filled info is still set on
            // the host and refreshed.
            info.refresh();
        }

        return handled;
    }

    public final boolean isComplete() {
        return answerCount >= 5;
    }

    public final boolean isTimedOut() {
        // For example, a request sent at time T counts as timed out once the clock passes T +
        // 10000 ms.
        return lastRequestTime + 10000L < System.currentTimeMillis();
    }
}
