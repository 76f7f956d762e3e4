/*
 * Builds outgoing protocol packets from the application context and settings, and wraps each one
 * in a one-shot handler that sends it when started. The static send methods build a packet, wrap
 * it in a new PacketFactory and enqueue it on the context (or, for typing, on the holder's
 * session), while the build methods only return the packet. start sends the stored packet through
 * dispatch, handle never claims input, and isComplete is already true, so the handler has no reply
 * to wait for. buildSignonPacket edits a static template that every call shares.
 */
package unnamed;

import java.util.Vector;

public final class PacketFactory extends ProtocolHandler {
    private Message packet;

    public PacketFactory(Message data) {
        packet = data;
    }

    public static void sendStartup(AppContext context, byte type) {
        context.enqueue(new PacketFactory(buildRequestPacket(context, type)));
    }

    public static void sendCapabilities(AppContext context) {
        context.enqueue(new PacketFactory(buildCapabilities(context)));
    }

    public static void sendClientInfo(AppContext context) {
        final int TYPE_STATUS = 6;

        // Bit 28 is set on top of the sequence id; for example, id 5 gives 0x10000005.
        // buildSignonPacket builds the same value.
        long data = 0x10000000 | context.getSequenceId();
        PacketBuilder builder = new PacketBuilder();

        builder.writeTlvLong(TYPE_STATUS, data);
        Packet packet = new Packet(1, 30, builder.toByteArray());

        context.enqueue(new PacketFactory(packet));
    }

    /**
     * Collects capability entries in a Vector, then packs them as a 4-byte header followed by
     * 16-byte blocks.
     */
    public static Packet buildCapabilities(AppContext context) {
        Vector caps = new Vector();
        int version = context.clientVersion.getId();
        // The registry check receives the still empty vector together with the client version id;
        // when it returns false, the default set below is added.
        boolean visibleDefaults =
            !Capabilities.registry.contains(caps, version);

        if (visibleDefaults) {
            caps.addElement(Capability.capBasic);
            caps.addElement(Capability.capAim);
            caps.addElement(Capability.capUtf);
            caps.addElement(Capability.capTyping);

            if (!Settings.getFlag(133)) {
                caps.addElement(Capability.capIcon);
            }
            caps.addElement(Capability.capServer);
        }

        // The custom status capability and the mood capability are appended after the defaults, in
        // that order.
        Capability presence = context.status.getCustomCapability();
        if (presence != null) {
            caps.addElement(presence);
        }

        if (Settings.getInt(88) > 0) {
            caps.addElement(Capability.capMood);
        }

        // A nonzero encryption type reserves one extra leading block (shift 1) for the secure
        // capability, so every listed capability moves one block to the right.
        byte verSecur = (byte) context.connectionInfo
            .getEncryptionType();
        int shift = (verSecur == 0 ? 0: 1), total = shift + caps.size();
        final int capSize = 16;

        byte data[] = new byte[4 + (capSize * total)];
        data[0] = 0; data[1] = 5;
        // Bytes 2 and 3 hold the block length, high byte first; for example, four capabilities
        // plus the secure block give total 5 and 80 bytes, so data[2] is 0 and data[3] is 80 in an
        // 84-byte array.
        data[2] = (byte) ((total * capSize) / 256);
        data[3] = (byte) ((total * capSize) % 256);

        // put a secure capability, if enabled
        if (verSecur != 0) {
            System.arraycopy(Capability.capSecure.getBytes(), 0, data,
                4, capSize);
            // Offset 4 + 15 = 19 is the last byte of the secure block, and it receives the
            // encryption type.
            PacketBuilder.writeByteAt(data,
                4 + (3 * 4 + 3), verSecur);
        }

        /* copy capabilities to a block */
        for (int i = shift; i < total; ++i) {
            // Entry i - shift lands at 4 + i*16, so when the secure block is present the first
            // listed capability starts at offset 20.
            System.arraycopy(((Capability) caps.elementAt(i - shift)).getBytes(),
                0, data, 4 + (i << 4), capSize);
        }
        return new Packet(2, 4, data);
    }

    private static byte[] signonTemplate = new byte[] {
        0,6,0,4,17,0,0,0,0,12,0,37,0,0,0,0,0,0,0,0,0,0,9,-29,108,-106,
        -87,0,0,0,0,0,0,0,0,-1,-1,-1,-2,0,16,0,0,-1,-1,-1,-2,0,0
    };

    public static Packet buildSignonPacket(AppContext context) {
        // The template is a static array that is modified in place and passed to Packet as is, so
        // each call rewrites the same bytes before returning.
        PacketBuilder.setFlagAt(signonTemplate, 21, 9, true);

        PacketBuilder.writeLongAt(signonTemplate, 35, -2L);
        PacketBuilder.writeLongAt(signonTemplate, 39, 0x100000L);
        PacketBuilder.writeLongAt(signonTemplate, 43, -2L);

        Capabilities.registry.writeVersion(signonTemplate,
            context.clientVersion.getId());

        /* now set up a new sequence number */
        long data = 0x10000000 | context.getSequenceId();
        // The sequence value with bit 28 set is written at offset 4, as in sendClientInfo.
        PacketBuilder.writeLongAt(signonTemplate, 4, data);

        return new Packet(1, 30, signonTemplate);
    }

    public static Packet buildMessageParameters() {
        final long MESSAGE_FLAGS = 3;

        long flags = MESSAGE_FLAGS;

        // A nonzero setting 88 switches the flags value from 3 to 11.
        if (0 != Settings.getInt(88)) {
            flags = 11;
        }

        PacketBuilder builder = new PacketBuilder();

        builder.writeInt(0);
        builder.writeLong(flags);
        builder.writeInt(0X1F40);
        builder.writeInt(999);
        builder.writeInt(999);
        builder.writeInt(0);
        builder.writeInt(0);

        return new Packet(4, 2, builder.toByteArray());
    }

    /**
     * Reuses context.requestId once it is set and sends with opcode 9. When it is 0, a new id is
     * taken from nextRequestId, stored back on the context and sent with opcode 8, so only the
     * request that allocates the id uses opcode 8.
     */
    public static Packet buildRequestPacket(AppContext context, byte mode) {
        int seq = context.requestId;
        byte opcode = 9;

        // no request id yet: obtain one
        if (seq == 0) {
            seq = context.nextRequestId();
            opcode = 8;
            context.requestId = seq;
        }

        PacketBuilder builder = new PacketBuilder();

        builder.writeInt(0);
        builder.writeInt(0);
        builder.writeInt(seq);
        builder.writeInt(0x04);
        builder.writeInt(5);
        builder.writeInt(202);
        builder.writeInt(1);
        builder.writeWord(mode);

        return new Packet(19, opcode, builder.toByteArray());
    }

    private static final byte[] flagsTemplate =
        { 0,0,0,0,0,0,0,0,0, 1 };

    /**
     * conn must also be a MainScreen, because its id is read through a cast; any other
     * SessionHolder throws ClassCastException. The payload is the fixed 10-byte prefix, the id,
     * then 2 for typing or 0 when finished.
     */
    public static void sendTyping(SessionHolder conn, boolean typing) {
        int TYPING_BEGUN = 2, TYPING_FINISHED = 0;
        PacketBuilder builder = new PacketBuilder();
        builder.writeBytes(flagsTemplate);
        builder.writeUin(((MainScreen) conn).getUin());
        builder.writeInt(typing? TYPING_BEGUN: TYPING_FINISHED);
        Packet p = new Packet(4, 20, builder.toByteArray());
        conn.getSession().enqueue(new PacketFactory(p));
    }

    public static Packet buildStatusMessage(AppContext context, String text) {
        final int MESSAGE_TYPE_ICQ_URL = 4;
        final int MESSAGE_TYPE_AIM_AWAY = 0x1d;

        String data = "";

        int mood = context.status.getMoodIndex();
        // A negative mood index leaves the data string empty, so only the description carries
        // content.
        if (mood >= 0) {
            data = "icqmood" + mood;
        }
        // Keeps the status text to at most 150 characters: a 200-character text becomes its first
        // 147 characters plus "...".
        String desc = (text.length() < 150)?
            text: text.substring(0, 147) + "...";

        PacketBuilder builder = new PacketBuilder();
        byte dataBlock[] = TextUtil.toUtf8(data);
        byte descBlock[] = TextUtil.toUtf8(desc);

        int blockLength = descBlock.length;
        // Computed from UTF-8 byte counts; for example, mood 3 gives "icqmood3" (8 bytes) and
        // "Busy" gives 4, so length = 4 + 8 + 6 + 4 + 2 = 24.
        int length = 4 + dataBlock.length + (6 + blockLength + 2);

        int type = MESSAGE_TYPE_AIM_AWAY,
            messageSubtype = MESSAGE_TYPE_ICQ_URL;

        builder.writeInt(type);
        builder.writeInt(length);
        builder.writeInt(2);
        builder.writeWord(messageSubtype);
        // This inner length also uses the UTF-8 byte count of desc, not its character count.
        builder.writeWord(2 + blockLength + 2);
        builder.writeString(desc);
        builder.writeInt(0);
        builder.writeInt(14);
        builder.writeString(data);
        return new Packet(1, 30, builder.toByteArray());
    }

    public static Packet buildMessage(AppContext context, String type, String title) {
        int mood = context.status.getMoodIndex();
        PacketBuilder builder = new PacketBuilder();

        // The mood TLV is written only when a mood is set; the content type and body always.
        if (-1 != mood)
            builder.writeTlvInt(0x000F, mood);
        builder.writeTlvBytes(0x03, TextUtil.toUtf8(
            "text/x-aolrtf; charset=\"unicode-2-0\""));

        // type and title are HTML-escaped before going into the fixed HTML wrapper, which is then
        // encoded with TextUtil.toBytes rather than the UTF-8 used for the content type.
        String content = new StringBuffer()
            .append("<HTML><BODY><FONT face=\"Comic Sans MS\" color=\"#000000\"><b>")
            .append(PacketBuilder.htmlEscape(type)).append("</b> ")
            .append(PacketBuilder.htmlEscape(title)).append("</FONT></BODY></HTML>").toString();
        builder.writeTlvBytes(0x04, TextUtil.toBytes(content));
        return new Packet(2, 4, 0L, builder.toByteArray());
    }


    /**
     * Enqueues the rich message first and then a status message whose text is type and title
     * joined by a space, so the queue holds them in that order.
     */
    public static void sendMessage(AppContext context, String type, String title) {
        context.enqueue(new PacketFactory(PacketFactory.buildMessage(context, type, title)));
        context.enqueue(new PacketFactory(buildStatusMessage(context,
            new StringBuffer().append(type).append(" ").append(title).toString())));
    }

    /**
     * dispatch sends only when connection.session is non-null; without a session nothing goes out,
     * yet the handler still reports complete.
     */
    public final void start() throws ProtocolException {
        dispatch(packet);
    }

    /**
     * Never consumes incoming messages; together with isTimedOut false and isComplete true, this
     * handler waits for no reply.
     */
    public final boolean handle(Message p) {
        return false;
    }

    public final boolean isTimedOut() {
        return false;
    }

    public final boolean isComplete() {
        return true;
    }
}
