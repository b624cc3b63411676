/*
 * Stand-in for the game's server, language part: the texts of the two languages that
 * standin.Server hands out at /lang/<code>.xml (shared/CONTRACT.md, /app/track). Every key the
 * SDK reads with getStringByKey has a text in both languages, and the texts differ, so switching
 * the language changes what the screens show.
 */
package standin;

final class Texts {

	/** code, name */
	static final String[][] LANGUAGES = {
			{ "en", "English" },
			{ "vi", "Tiếng Việt" } };

	/** key, English, Vietnamese. Keys read through String.format carry one %s. */
	private static final String[][] TEXTS = {
			{ "cancel", "Cancel", "Hủy" },
			{ "chat_connected", "Connected", "Đã kết nối" },
			{ "chat_send_image", "%s sent an image", "%s đã gửi một ảnh" },
			{ "chat_send_sticker", "%s sent a sticker", "%s đã gửi một nhãn dán" },
			{ "chat_send_voice", "%s sent a voice message", "%s đã gửi một tin nhắn thoại" },
			{ "chatting_as", "Chatting as %s", "Đang trò chuyện với tên %s" },
			{ "choose_google_account", "Choose a Google account", "Chọn tài khoản Google" },
			{ "clan", "Clan", "Bang hội" },
			{ "confirm_logout", "Do you want to log out?", "Bạn có muốn đăng xuất?" },
			{ "connecting", "Connecting...", "Đang kết nối..." },
			{ "connection_lost", "Connection lost", "Mất kết nối" },
			{ "create_new_clan", "Create a new clan", "Tạo bang hội mới" },
			{ "display_name", "Display name", "Tên hiển thị" },
			{ "dont_show_again", "Do not show again", "Không hiện lại" },
			{ "email", "Email", "Thư điện tử" },
			{ "enter_invitation_message", "Enter an invitation message", "Nhập lời mời" },
			{ "followers", "followers", "người theo dõi" },
			{ "forgot", "Forgot password?", "Quên mật khẩu?" },
			{ "game_details", "Game details", "Thông tin trò chơi" },
			{ "get_torderio", "Get TordeRio", "Tải TordeRio" },
			{ "invite_facebook_friends", "Invite Facebook friends", "Mời bạn bè Facebook" },
			{ "invite_friends", "Invite friends", "Mời bạn bè" },
			{ "invite_success", "Invitation sent", "Đã gửi lời mời" },
			{ "invite_torderio_friends", "Invite TordeRio friends", "Mời bạn bè TordeRio" },
			{ "language", "Language", "Ngôn ngữ" },
			{ "leaderboard", "Leaderboard", "Bảng xếp hạng" },
			{ "leaderboard_empty", "No scores yet", "Chưa có điểm nào" },
			{ "level", "Level ", "Cấp " },
			{ "login", "Log in", "Đăng nhập" },
			{ "login_torderio", "Log in with TordeRio", "Đăng nhập bằng TordeRio" },
			{ "logout", "Log out", "Đăng xuất" },
			{ "logout_success", "You have logged out", "Bạn đã đăng xuất" },
			{ "me", "Me", "Tôi" },
			{ "members", "Members: ", "Thành viên: " },
			{ "msg_cant_connect_server", "Cannot connect to the server", "Không thể kết nối tới máy chủ" },
			{ "msg_cant_connect_twitter", "Cannot connect to Twitter", "Không thể kết nối tới Twitter" },
			{ "msg_cant_get_data", "Cannot get the data", "Không lấy được dữ liệu" },
			{ "msg_email_empty", "Please enter your email", "Vui lòng nhập email" },
			{ "msg_fullname_empty", "Please enter your full name", "Vui lòng nhập họ tên" },
			{ "msg_no_support", "Support is not available", "Chưa có hỗ trợ" },
			{ "msg_password_empty", "Please enter your password", "Vui lòng nhập mật khẩu" },
			{ "msg_username_empty", "Please enter your username", "Vui lòng nhập tên đăng nhập" },
			{ "no_clan_found", "No clan found", "Không tìm thấy bang hội" },
			{ "no_internet_connection", "No internet connection", "Không có kết nối mạng" },
			{ "no_photo_found", "No photo found", "Không có ảnh" },
			{ "ok", "OK", "Đồng ý" },
			{ "password", "Password", "Mật khẩu" },
			{ "point_unit", "pts", "điểm" },
			{ "profile", "Profile", "Hồ sơ" },
			{ "quick_login", "Quick login", "Đăng nhập nhanh" },
			{ "recent_chat_empty", "Hi %s, you have no conversations yet", "Chào %s, bạn chưa có cuộc trò chuyện nào" },
			{ "request_error", "The request failed", "Yêu cầu bị lỗi" },
			{ "search", "Search", "Tìm kiếm" },
			{ "send_invitation", "Send invitation", "Gửi lời mời" },
			{ "sending", "Sending...", "Đang gửi..." },
			{ "show_button_instruction", "Drag the button to move it, tap it to open TordeRio",
					"Kéo nút để di chuyển, chạm để mở TordeRio" },
			{ "sign_up", "Sign up", "Đăng ký" },
			{ "support", "Support", "Hỗ trợ" },
			{ "transactions", "Transactions", "Giao dịch" },
			{ "user_info", "User info", "Thông tin người dùng" },
			{ "username", "Username", "Tên đăng nhập" },
			{ "vip", "VIP", "Hạng VIP" },
			{ "welcome", "Welcome, %s", "Chào mừng, %s" },
			{ "write_a_message", "Write a message...", "Viết tin nhắn..." } };

	private Texts() {
	}

	static boolean hasLanguage(String code) {
		return column(code) > 0;
	}

	/** The text of key in the language code (English when the code is unknown). */
	static String get(String code, String key) {
		int column = Math.max(1, column(code));
		for (String[] row : TEXTS) {
			if (row[0].equals(key)) {
				return row[column];
			}
		}
		return key;
	}

	/** The language file: <resources><string name="key">value</string>...</resources> */
	static String xml(String code) {
		int column = column(code);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (String[] row : TEXTS) {
			sb.append("\t<string name=\"").append(row[0]).append("\">").append(escape(row[column]))
					.append("</string>\n");
		}
		return sb.append("</resources>\n").toString();
	}

	private static int column(String code) {
		for (int i = 0; i < LANGUAGES.length; i++) {
			if (LANGUAGES[i][0].equals(code)) {
				return i + 1;
			}
		}
		return -1;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
