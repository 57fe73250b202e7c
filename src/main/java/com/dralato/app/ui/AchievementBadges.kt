/*
 * Maps every AchievementId to the name, description, icon, color, rarity and hidden flag that a
 * badge popup displays, all in one `when` expression. A caller passes an id and gets back a newly
 * built BadgePopupInfo. Nothing here reads stored progress or decides whether a badge was earned,
 * so the table holds no state and its calls can come in any order. Entries that omit rarity or
 * hidden fall back on BadgePopupInfo's own defaults for those parameters. Icons come from the
 * Material filled icon set, and colors are packed ARGB literals.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Announcement
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Brightness2
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeveloperMode
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.NotificationImportant
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.ui.graphics.Color

import com.dralato.app.util.AchievementId

/**
 * The `when` is the expression body and its subject is an enum, so Kotlin requires a branch for
 * each AchievementId constant. There is no else fallback, so a constant added to the enum stops
 * this file compiling until a matching branch is written. Branch order has no effect on lookup:
 * only the enum constant selects the entry, so entries can be moved or grouped freely.
 */
fun badgePopupInfo(id: AchievementId): BadgePopupInfo = when (id) {
    // Color(0xFF26C6DA) takes a Long in ARGB order. 0xFF is the alpha byte (fully opaque), then
    // 0x26 is red, 0xC6 green and 0xDA blue. Writing 0x26C6DA without the leading FF would give an
    // alpha of zero, which is a fully transparent badge. This entry also omits rarity and hidden,
    // so both come from BadgePopupInfo's defaults.
    AchievementId.FIRST_CONTACT -> BadgePopupInfo(
        name        = "First Contact",
        description = "Every network starts with a single handshake. You made yours count.",
        icon        = Icons.Filled.PersonAdd,
        color       = Color(0xFF26C6DA)
    )
    // The arguments are named, so their order here does not have to match the constructor's
    // parameter order. A new BadgePopupInfo parameter that has a default can be added without
    // editing any branch. A parameter without a default would need a value in every one of them.
    AchievementId.ONE_HUNDRED_MESSAGES -> BadgePopupInfo(
        name        = "100 Messages",
        description = "One hundred messages into the void, and most of them got through. A solid start.",
        icon        = Icons.Filled.Chat,
        color       = Color(0xFF1E88E5),
        rarity      = BadgeRarity.UNCOMMON
    )
    // The description string is handed over exactly as written; nothing in this function trims,
    // wraps or formats it. Any length limit belongs to whatever draws the popup.
    AchievementId.MESH_PIONEER -> BadgePopupInfo(
        name        = "Mesh Pioneer",
        description = "You've explored more of the mesh than most. A genuine frontiersman of the decentralised network.",
        icon        = Icons.Filled.Wifi,
        color       = Color(0xFF8E24AA),
        rarity      = BadgeRarity.UNCOMMON
    )
    // CHATTERBOX shares its color 0xFFFF8F00 with COPY_THAT. Colors are not unique across badges,
    // so a color cannot tell two badges apart or serve as a lookup key.
    AchievementId.CHATTERBOX -> BadgePopupInfo(
        name        = "Chatterbox",
        description = "One of those days where the words just kept flowing. The mesh had a busy day because of you.",
        icon        = Icons.Filled.Forum,
        color       = Color(0xFFFF8F00),
        rarity      = BadgeRarity.UNCOMMON
    )
    // The count in this description is literal text and is not derived from any value in this
    // file. It stays as written whatever rule actually grants the badge, so the two have to be
    // kept in step by hand.
    AchievementId.GAS_BAG -> BadgePopupInfo(
        name        = "Gas Bag",
        description = "Twenty-five conversations started. The mesh is a little less quiet because of you.",
        icon        = Icons.Filled.QuestionAnswer,
        color       = Color(0xFF039BE5),
        rarity      = BadgeRarity.UNCOMMON
    )
    AchievementId.SOCIAL_BUTTERFLY -> BadgePopupInfo(
        name        = "Social Butterfly",
        description = "You collect contacts like others collect regrets. The bigger the mesh, the better.",
        icon        = Icons.Filled.People,
        color       = Color(0xFFE91E63),
        rarity      = BadgeRarity.UNCOMMON
    )
    // Rarity is chosen per entry and does not follow table position. GUARDIAN is EPIC while the
    // entries around it are UNCOMMON and LEGENDARY.
    AchievementId.GUARDIAN -> BadgePopupInfo(
        name        = "Guardian",
        description = "You don't let bad actors into the mesh. The network is cleaner because you're on it.",
        icon        = Icons.Filled.Shield,
        color       = Color(0xFFE53935),
        rarity      = BadgeRarity.EPIC
    )
    // EARLY_ADOPTER and TRUSTED_RELAY both use 0xFFFFB300, yet one is LEGENDARY and the other
    // RARE. Color therefore encodes neither identity nor rarity.
    AchievementId.EARLY_ADOPTER -> BadgePopupInfo(
        name        = "Early Adopter",
        description = "You were here before it was cool. One of the original believers in off-grid mesh communication.",
        icon        = Icons.Filled.Star,
        color       = Color(0xFFFFB300),
        rarity      = BadgeRarity.LEGENDARY
    )
    AchievementId.TRUSTED_RELAY -> BadgePopupInfo(
        name        = "Trusted Relay",
        description = "Your relay is rock solid. People trust their most important messages to bounce through you.",
        icon        = Icons.Filled.Router,
        color       = Color(0xFFFFB300),
        rarity      = BadgeRarity.RARE
    )
    AchievementId.RELAY_NODE -> BadgePopupInfo(
        name        = "Relay Node",
        description = "You don't just use the mesh, you ARE the mesh. A true relay keeping the network alive for others.",
        icon        = Icons.Filled.Hub,
        color       = Color(0xFF43A047),
        rarity      = BadgeRarity.RARE
    )
    // NIGHT_OWL passes no rarity, so it takes the constructor default. Changing that default
    // changes this badge, and every other entry that omits rarity, together.
    AchievementId.NIGHT_OWL -> BadgePopupInfo(
        name        = "Night Owl",
        description = "While the world sleeps, you keep the mesh warm. The network never truly goes dark.",
        icon        = Icons.Filled.DarkMode,
        color       = Color(0xFF5E35B1)
    )
    AchievementId.POSTMASTER -> BadgePopupInfo(
        name        = "Postmaster",
        description = "You're everyone's go-to inbox. Messages find their way to you like pigeons to a rooftop.",
        icon        = Icons.Filled.Inbox,
        color       = Color(0xFFFF7043),
        rarity      = BadgeRarity.RARE
    )
    // SPEED_DEMON is visible and RARE, while the related SPEED_OF_LIGHT further down is hidden and
    // EPIC. The two are separate constants with separate entries, and nothing links their values.
    AchievementId.SPEED_DEMON -> BadgePopupInfo(
        name        = "Speed Demon",
        description = "You replied so fast they probably thought you were a bot. You're not a bot. Right?",
        icon        = Icons.Filled.Speed,
        color       = Color(0xFFFFAB00),
        rarity      = BadgeRarity.RARE
    )
    AchievementId.NOVELIST -> BadgePopupInfo(
        name        = "Novelist",
        description = "Some messages are a sentence. Yours needed a table of contents. We respect the commitment.",
        icon        = Icons.Filled.Create,
        color       = Color(0xFF00897B)
    )
    AchievementId.PACK_LEADER -> BadgePopupInfo(
        name        = "Pack Leader",
        description = "You didn't just join groups, you started one. The mesh needs more people like you.",
        icon        = Icons.Filled.Group,
        color       = Color(0xFFFF5722)
    )
    // VETERAN (two years in its text) is LEGENDARY, while LONG_TIMER (one year) is EPIC. As these
    // two entries are written, the longer span gets the higher rarity.
    AchievementId.VETERAN -> BadgePopupInfo(
        name        = "Veteran",
        description = "Two years on the mesh. You were here before most, and you're still here now. That means something.",
        icon        = Icons.Filled.EmojiEvents,
        color       = Color(0xFFFB8C00),
        rarity      = BadgeRarity.LEGENDARY
    )
    // DATA_MULE is EPIC and not hidden. Hidden and rarity are independent arguments, so a high
    // rarity alone never makes a badge secret.
    AchievementId.DATA_MULE -> BadgePopupInfo(
        name        = "Data Mule",
        description = "You've shifted more bytes than a broadband router on a Friday night. Truly heroic bandwidth.",
        icon        = Icons.Filled.CloudUpload,
        color       = Color(0xFF3949AB),
        rarity      = BadgeRarity.EPIC
    )
    AchievementId.MARATHON_RUNNER -> BadgePopupInfo(
        name        = "Marathon Runner",
        description = "Three hundred hours with relay mode on. Your phone deserves a pension and a holiday.",
        icon        = Icons.Filled.AccessTime,
        color       = Color(0xFF546E7A),
        rarity      = BadgeRarity.EPIC
    )
    // badgePopupInfo(AchievementId.GHOST) returns name "Ghost", icon VisibilityOff and rarity
    // UNCOMMON, with hidden left at its default. THE_HERMIT, also about absence, differs by being
    // RARE and setting hidden = true.
    AchievementId.GHOST -> BadgePopupInfo(
        name        = "Ghost",
        description = "Seven days off the radar. No beacon. No status. Just pure, unsettling silence. We noticed.",
        icon        = Icons.Filled.VisibilityOff,
        color       = Color(0xFF37474F),
        rarity      = BadgeRarity.UNCOMMON
    )
    // HIGH_ROLLER shares 0xFFF9A825 with CAUTIOUS. If a badge needs a distinct look, its color has
    // to be checked against the whole table.
    AchievementId.HIGH_ROLLER -> BadgePopupInfo(
        name        = "High Roller",
        description = "Your Mesh Score puts you in elite company. The algorithm is quietly impressed.",
        icon        = Icons.Filled.TrendingUp,
        color       = Color(0xFFF9A825),
        rarity      = BadgeRarity.EPIC
    )
    // LINK_MASTER and KEVIN_BACON both describe hop counts (ten and six) only in their text. No
    // number here is compared against anything, so this function cannot check that the text and
    // the grant rule agree.
    AchievementId.LINK_MASTER -> BadgePopupInfo(
        name        = "Link Master",
        description = "Your message took the scenic route, ten devices, ten hops, one destination. Beautiful.",
        icon        = Icons.Filled.Link,
        color       = Color(0xFF00BCD4),
        rarity      = BadgeRarity.RARE
    )
    // LAST_HOP_HERO is LEGENDARY but not hidden. Only the entries that pass hidden = true carry
    // that flag.
    AchievementId.LAST_HOP_HERO -> BadgePopupInfo(
        name        = "Last Hop Hero",
        description = "Right on the edge of deletion, and it still made it through. You've got a knack for cutting it close.",
        icon        = Icons.Filled.Flag,
        color       = Color(0xFFFF3D00),
        rarity      = BadgeRarity.LEGENDARY
    )
    // POSTMAN and POSTMASTER are distinct constants with different icons, colors and rarities,
    // despite the similar names. Editing one does not affect the other.
    AchievementId.POSTMAN -> BadgePopupInfo(
        name        = "Postman",
        description = "Always delivering. Even with postman mode on, the messages keep flowing. A true professional.",
        icon        = Icons.Filled.Email,
        color       = Color(0xFF03A9F4),
        rarity      = BadgeRarity.EPIC
    )
    AchievementId.MESH_HELPER -> BadgePopupInfo(
        name        = "Mesh Helper",
        description = "While everyone else slept, your device quietly kept the night shift running. Unsung hero of the mesh.",
        icon        = Icons.Filled.WifiTethering,
        color       = Color(0xFF009688),
        rarity      = BadgeRarity.EPIC
    )
    // The rarity of each tenure badge is set independently. LONG_TIMER is EPIC, and its relation
    // to VETERAN exists only in these literals.
    AchievementId.LONG_TIMER -> BadgePopupInfo(
        name        = "Long Timer",
        description = "A full year on the mesh. You've seen it grow, change, and improve. You're part of its story.",
        icon        = Icons.Filled.CalendarToday,
        color       = Color(0xFF673AB7),
        rarity      = BadgeRarity.EPIC
    )
    // COMEBACK_KID uses 0xFF00695C, the same color as VERBOSE.
    AchievementId.COMEBACK_KID -> BadgePopupInfo(
        name        = "Comeback Kid",
        description = "We thought you'd left. You came back. The mesh missed you, or at least, your relay did.",
        icon        = Icons.Filled.Replay,
        color       = Color(0xFF00695C),
        rarity      = BadgeRarity.RARE
    )
    // NIGHT_SHIFT (RARE, NightsStay) and MESH_HELPER (EPIC, WifiTethering) describe similar
    // night-time relaying but share no values. Each branch stands alone.
    AchievementId.NIGHT_SHIFT -> BadgePopupInfo(
        name        = "Night Shift",
        description = "The sun went down and the relay stayed up. A seamless night of mesh coverage. Beautiful.",
        icon        = Icons.Filled.NightsStay,
        color       = Color(0xFF1A237E),
        rarity      = BadgeRarity.RARE
    )
    // PRIVACY_GURU shares 0xFF1B5E20 with THE_HACKER, though they differ in rarity and hidden
    // flag.
    AchievementId.PRIVACY_GURU -> BadgePopupInfo(
        name        = "Privacy Guru",
        description = "You locked it down. Nobody's getting into this app without your permission. Paranoid? Perhaps. Safe? Definitely.",
        icon        = Icons.Filled.Security,
        color       = Color(0xFF1B5E20),
        rarity      = BadgeRarity.UNCOMMON
    )
    AchievementId.THE_ARCHIVIST -> BadgePopupInfo(
        name        = "The Archivist",
        description = "Delete nothing. Keep everything. Your message history is a treasure. A document. Possibly a liability. Who knows.",
        icon        = Icons.Filled.Archive,
        color       = Color(0xFF827717),
        rarity      = BadgeRarity.UNCOMMON
    )
    AchievementId.SAFE_KEEPER -> BadgePopupInfo(
        name        = "Safe Keeper",
        description = "Smart. Very smart. One backup now is worth a thousand regrets later. Gold star for adulting.",
        icon        = Icons.Filled.Backup,
        color       = Color(0xFF303F9F),
        rarity      = BadgeRarity.UNCOMMON
    )
    // THE_DARK_SIDE omits rarity and so takes the constructor default, like NOVELIST, PACK_LEADER
    // and THE_EXPLORER.
    AchievementId.THE_DARK_SIDE -> BadgePopupInfo(
        name        = "The Dark Side",
        description = "You crossed over and never looked back. The light hurts your eyes now. Welcome.",
        icon        = Icons.Filled.Contrast,
        color       = Color(0xFF4527A0)
    )
    AchievementId.NO_INSTRUCTIONS -> BadgePopupInfo(
        name        = "No Instructions",
        description = "Who reads the manual anyway? You've turned off the tips, signalling to the world that you are, in fact, fine.",
        icon        = Icons.Filled.MenuBook,
        color       = Color(0xFF795548)
    )
    // THE_MATRIX is UNCOMMON and visible. COPY_THAT and THE_HACKER, which also concern logs or
    // technical access in their text, set their own values independently.
    AchievementId.THE_MATRIX -> BadgePopupInfo(
        name        = "The Matrix",
        description = "You took the red pill. The logs scroll. The numbers make sense to you now. There is no spoon.",
        icon        = Icons.Filled.Code,
        color       = Color(0xFF00C853),
        rarity      = BadgeRarity.UNCOMMON
    )
    // SUPER_SLEUTH omits rarity, so its rarity moves with the constructor default rather than
    // being fixed here.
    AchievementId.SUPER_SLEUTH -> BadgePopupInfo(
        name        = "Super Sleuth",
        description = "Every detective needs a magnifying glass. You've worn yours out. Case after case. Message after message.",
        icon        = Icons.Filled.Search,
        color       = Color(0xFFE65100)
    )
    // WEB_BROWSER uses 0xFF1565C0, the same color as CHEAT_CODE.
    AchievementId.WEB_BROWSER -> BadgePopupInfo(
        name        = "Web Browser",
        description = "You clicked the link and stepped outside the mesh. Just briefly. The internet is still out there. For now.",
        icon        = Icons.Filled.Language,
        color       = Color(0xFF1565C0),
        rarity      = BadgeRarity.EPIC
    )
    AchievementId.THE_EXPLORER -> BadgePopupInfo(
        name        = "The Explorer",
        description = "Messages, contacts, outbox, games, settings, you've been everywhere. A true app tourist.",
        icon        = Icons.Filled.Explore,
        color       = Color(0xFF006064)
    )
    // THE_NEGOTIATOR ("five or more") and PACK_LEADER both concern groups. The size threshold
    // exists only in this text, and PACK_LEADER omits rarity while this entry sets UNCOMMON.
    AchievementId.THE_NEGOTIATOR -> BadgePopupInfo(
        name        = "The Negotiator",
        description = "You didn't just form a group, you assembled a crew. Five or more is a proper operation.",
        icon        = Icons.Filled.GroupAdd,
        color       = Color(0xFF1976D2),
        rarity      = BadgeRarity.UNCOMMON
    )
    AchievementId.POWER_TRIP -> BadgePopupInfo(
        name        = "Power Trip",
        description = "Your group, your rules. Someone had to go. No regrets. (Hopefully.)",
        icon        = Icons.Filled.PersonRemove,
        color       = Color(0xFFC62828),
        rarity      = BadgeRarity.UNCOMMON
    )
    AchievementId.QUIET_TIME -> BadgePopupInfo(
        name        = "Quiet Time",
        description = "You muted them all. Every single one. Absolute peace. A silent, vibration-free existence.",
        icon        = Icons.Filled.NotificationsOff,
        color       = Color(0xFF4A148C),
        rarity      = BadgeRarity.RARE
    )
    // SOS and FIRST_RESPONDER are both UNCOMMON with red-family colors, but each value is written
    // out separately, so changing one leaves the other as it is.
    AchievementId.SOS -> BadgePopupInfo(
        name        = "SOS",
        description = "You activated the emergency signal. The mesh heard you. We hope everything was okay.",
        icon        = Icons.Filled.ReportProblem,
        color       = Color(0xFFD50000),
        rarity      = BadgeRarity.UNCOMMON
    )
    AchievementId.FIRST_RESPONDER -> BadgePopupInfo(
        name        = "First Responder",
        description = "Someone called for help and you answered within minutes. The mesh is safer because of people like you.",
        icon        = Icons.Filled.LocalHospital,
        color       = Color(0xFFAD1457),
        rarity      = BadgeRarity.UNCOMMON
    )
    AchievementId.CAUTIOUS -> BadgePopupInfo(
        name        = "Cautious",
        description = "You hit pause on the outbox and held it there. Deliberate. Considered. Suspiciously patient.",
        icon        = Icons.Filled.Pause,
        color       = Color(0xFFF9A825)
    )
    // DOOMSDAY_PREPPER's text combines the themes of SAFE_KEEPER, PRIVACY_GURU and THE_ARCHIVIST.
    // This table does not link these entries or derive one from the others.
    AchievementId.DOOMSDAY_PREPPER -> BadgePopupInfo(
        name        = "Doomsday Prepper",
        description = "Backed up, locked down, and keeping all messages forever. You are fully, disturbingly prepared.",
        icon        = Icons.Filled.AssignmentTurnedIn,
        color       = Color(0xFF558B2F),
        rarity      = BadgeRarity.UNCOMMON
    )
    AchievementId.COPY_THAT -> BadgePopupInfo(
        name        = "Copy That",
        description = "You shared the logs. Whether for debugging or drama, the truth is out there.",
        icon        = Icons.Filled.Announcement,
        color       = Color(0xFFFF8F00),
        rarity      = BadgeRarity.UNCOMMON
    )
    // PERSISTENCE shares both its icon (HourglassBottom) and its color (0xFF4E342E) with PATIENCE.
    // The two popups are told apart only by name, description, rarity and hidden flag.
    AchievementId.PERSISTENCE -> BadgePopupInfo(
        name        = "Persistence",
        description = "That message sat in the outbox for over a day and eventually got through. Stubborn. We respect it.",
        icon        = Icons.Filled.HourglassBottom,
        color       = Color(0xFF4E342E)
    )
    // From here on most entries set `hidden = true`. The flag travels with the popup data so the
    // caller can decide how a locked secret badge is shown; this table does not hide anything
    // itself.
    AchievementId.WRONG_NUMBER -> BadgePopupInfo(
        name        = "Wrong Number",
        description = "Sent to the wrong person. Noticed immediately. Acted fast. We won't tell anyone. It's fine.",
        icon        = Icons.Filled.Undo,
        color       = Color(0xFFB71C1C),
        rarity      = BadgeRarity.RARE,
        hidden      = true
    )
    // HALFWAY_HOUSE is hidden and EPIC. Its "250th relay" exists only in the description string.
    AchievementId.HALFWAY_HOUSE -> BadgePopupInfo(
        name        = "Halfway House",
        description = "The 250th relay, Half way home. Smoke me a kipper, skipper, I'll be back before breakfast!",
        icon        = Icons.Filled.BlurOn,
        color       = Color(0xFF7B1FA2),
        rarity      = BadgeRarity.EPIC,
        hidden      = true
    )
    // THE_LURKER uses Icons.Filled.Visibility, the same icon as AFTERBURNER. Icons, like colors,
    // are reused across entries.
    AchievementId.THE_LURKER -> BadgePopupInfo(
        name        = "The Lurker",
        description = "Present every day. Watching. Reading. Never speaking. An observer of the mesh in its purest form.",
        icon        = Icons.Filled.Visibility,
        color       = Color(0xFF01579B),
        rarity      = BadgeRarity.RARE,
        hidden      = true
    )
    // HOARDER is one of the hidden EPIC entries. Because hidden is passed explicitly, it stays
    // true whatever the constructor default is.
    AchievementId.HOARDER -> BadgePopupInfo(
        name        = "Hoarder",
        description = "That's a lot of unsent feelings. The outbox needed a bigger box. We had to scroll.",
        icon        = Icons.Filled.Storage,
        color       = Color(0xFF3E2723),
        rarity      = BadgeRarity.EPIC,
        hidden      = true
    )
    // SPEED_OF_LIGHT shares 0xFFFF6D00 with FIRE_STARTER, although one is hidden and EPIC and the
    // other visible and RARE.
    AchievementId.SPEED_OF_LIGHT -> BadgePopupInfo(
        name        = "Speed of Light",
        description = "Were you even reading it? You replied before it finished rendering. Impressive. Suspicious. Both.",
        icon        = Icons.Filled.FlashOn,
        color       = Color(0xFFFF6D00),
        rarity      = BadgeRarity.EPIC,
        hidden      = true
    )
    // THE_HERMIT sets hidden = true, unlike GHOST, which describes a shorter absence and is left
    // visible.
    AchievementId.THE_HERMIT -> BadgePopupInfo(
        name        = "The Hermit",
        description = "Thirty days. Nobody knew you were there. Nobody knows now. You exist only as a relay in the night.",
        icon        = Icons.Filled.PersonOff,
        color       = Color(0xFF263238),
        rarity      = BadgeRarity.RARE,
        hidden      = true
    )
    // NINETY_NINE_PROBLEMS uses 0xFFBF360C, the same color as THE_PHOENIX.
    AchievementId.NINETY_NINE_PROBLEMS -> BadgePopupInfo(
        name        = "99 Problems",
        description = "Jay-Z had 99 problems. You have 99 unread messages. Same energy. Different infrastructure.",
        icon        = Icons.Filled.NotificationImportant,
        color       = Color(0xFFBF360C),
        rarity      = BadgeRarity.UNCOMMON,
        hidden      = true
    )
    // NIGHT_CRAWLER is hidden, while NIGHT_OWL and NIGHT_SHIFT are visible. Related themes do not
    // share the hidden flag.
    AchievementId.NIGHT_CRAWLER -> BadgePopupInfo(
        name        = "Night Crawler",
        description = "The mesh doesn't sleep. Neither do you. Questionable decisions were made. We support all of them.",
        icon        = Icons.Filled.Brightness2,
        color       = Color(0xFF311B92),
        rarity      = BadgeRarity.UNCOMMON,
        hidden      = true
    )
    // THE_MIMIC is the only entry with hidden = true that passes no rarity. Its rarity therefore
    // comes from the constructor default, while every other hidden entry fixes its own.
    AchievementId.THE_MIMIC -> BadgePopupInfo(
        name        = "The Mimic",
        description = "You sent their words right back at them. A classic move. Annoying. Oddly satisfying. Technically valid.",
        icon        = Icons.Filled.ContentCopy,
        color       = Color(0xFF33691E),
        hidden      = true
    )
    // VERBOSE is visible and RARE, while WAR_AND_PEACE, the larger character count, is hidden and
    // LEGENDARY. The two tiers differ in both flags.
    AchievementId.VERBOSE -> BadgePopupInfo(
        name        = "Verbose",
        description = "Fifty thousand characters sent. That's not messaging, that's literature. The mesh has read every word.",
        icon        = Icons.Filled.Keyboard,
        color       = Color(0xFF00695C),
        rarity      = BadgeRarity.RARE
    )
    // WAR_AND_PEACE's one-million figure, like VERBOSE's fifty thousand, is text only and is not
    // read from any constant here.
    AchievementId.WAR_AND_PEACE -> BadgePopupInfo(
        name        = "War and Peace",
        description = "One million characters sent. You didn't use the mesh, you wrote it. Tolstoy would be proud. Possibly intimidated.",
        icon        = Icons.Filled.Book,
        color       = Color(0xFF5D4037),
        rarity      = BadgeRarity.LEGENDARY,
        hidden      = true
    )
    // The description contains non-ASCII arrow characters. Kotlin reads source as UTF-8, so the
    // file must stay in that encoding for these to reach the popup intact.
    AchievementId.CHEAT_CODE -> BadgePopupInfo(
        name        = "Cheat Code",
        description = "↑ ↑ ↓ ↓ ← → ← → B A. You know what you did. The mesh is granting you thirty extra lives.",
        icon        = Icons.Filled.SportsEsports,
        color       = Color(0xFF1565C0),
        rarity      = BadgeRarity.LEGENDARY,
        hidden      = true
    )
    // THE_LAST_ONE is hidden and UNCOMMON. The hidden flag is returned with the data like every
    // other field, and this function never filters it out.
    AchievementId.THE_LAST_ONE -> BadgePopupInfo(
        name        = "The Last One",
        description = "You turned off the lights on the way out. A final act of tidiness. The mesh will remember you. Probably.",
        icon        = Icons.Filled.PowerSettingsNew,
        color       = Color(0xFF4E0000),
        rarity      = BadgeRarity.UNCOMMON,
        hidden      = true
    )
    // THE_HACKER is hidden and LEGENDARY, the same pairing as CHEAT_CODE and WAR_AND_PEACE.
    AchievementId.THE_HACKER -> BadgePopupInfo(
        name        = "The Hacker",
        description = "Root access granted. You went looking where most don't. The mesh sees you. Mutual respect established.",
        icon        = Icons.Filled.Terminal,
        color       = Color(0xFF1B5E20),
        rarity      = BadgeRarity.LEGENDARY,
        hidden      = true
    )
    // UNBROKEN, STEADFAST and THE_PHOENIX form a streak series in their text (thirty days, six
    // months, a year). None is hidden, and rarity rises UNCOMMON, RARE, EPIC only because each
    // entry is written that way.
    AchievementId.UNBROKEN -> BadgePopupInfo(
        name        = "Unbroken",
        description = "Thirty consecutive days without breaking the chain. Come rain, come chaos, you showed up. Every. Single. Day.",
        icon        = Icons.Filled.Loop,
        color       = Color(0xFFFF6F00),
        rarity      = BadgeRarity.UNCOMMON
    )
    // STEADFAST sits between UNBROKEN and THE_PHOENIX in rarity. Moving a tier means editing each
    // entry, since nothing derives one from another.
    AchievementId.STEADFAST -> BadgePopupInfo(
        name        = "Steadfast",
        description = "Six months of unbroken discipline. At this point it's not a habit, it's who you are. The mesh is grateful.",
        icon        = Icons.Filled.Bolt,
        color       = Color(0xFF283593),
        rarity      = BadgeRarity.RARE
    )
    // THE_PHOENIX is EPIC and visible, and shares its color with NINETY_NINE_PROBLEMS.
    AchievementId.THE_PHOENIX -> BadgePopupInfo(
        name        = "The Phoenix",
        description = "A full year. Every single morning, you rose and returned. Legend status. The mesh bows. This one means something.",
        icon        = Icons.Filled.Whatshot,
        color       = Color(0xFFBF360C),
        rarity      = BadgeRarity.EPIC
    )
    // FIRE_STARTER and AFTERBURNER both count fifty of something in their text. This entry is
    // visible, while AFTERBURNER is hidden.
    AchievementId.FIRE_STARTER -> BadgePopupInfo(
        name        = "Fire Starter",
        description = "Fifty messages up in smoke. At this point you're not messaging, you're committing arson. The mesh smells burning.",
        icon        = Icons.Filled.LocalFireDepartment,
        color       = Color(0xFFFF6D00),
        rarity      = BadgeRarity.RARE
    )

    // AFTERBURNER's description contains an em dash, which is another non-ASCII character that
    // depends on the source staying UTF-8.
    AchievementId.AFTERBURNER -> BadgePopupInfo(
        name        = "Afterburner",
        description = "Fifty burn messages opened. You read secrets for a living. The CIA called — they want their clearance level back.",
        icon        = Icons.Filled.Visibility,
        color       = Color(0xFFD84315),
        rarity      = BadgeRarity.RARE,
        hidden      = true
    )

    // This is the longest description in the table. It is returned unchanged, so any need to
    // truncate or scroll has to be handled where the popup is drawn.
    AchievementId.KEVIN_BACON -> BadgePopupInfo(
        name        = "Kevin Bacon",
        description = "A message reached you after exactly six hops. Turns out everyone in the mesh is connected to you — just like Hollywood is connected to Kevin Bacon. You're basically famous now.",
        icon        = Icons.Filled.TheaterComedy,
        color       = Color(0xFF6A1B9A),
        rarity      = BadgeRarity.EPIC,
        hidden      = true
    )

    // From here the named arguments drop the aligned column spacing. This is formatting only and
    // does not change the call.
    AchievementId.DEVELOPER_MODE -> BadgePopupInfo(
        name = "Developer Mode",
        description = "Not Enabled...",
        icon = Icons.Filled.DeveloperMode,
        color = Color(0xFF2E7D32),
        rarity = BadgeRarity.EPIC,
        hidden = true
    )

    // THE_TRUE_VOID passes BadgeRarity.COMMON explicitly rather than relying on the parameter
    // default, so it stays COMMON even if that default changes. PATIENCE does the same.
    AchievementId.THE_TRUE_VOID -> BadgePopupInfo(
        name = "The True Void",
        description = "You deleted a message. Gone. Reduced to atoms. Not even the mesh remembers it now. Do you feel powerful? You should.",
        icon = Icons.Filled.DeleteForever,
        color = Color(0xFF37474F),
        rarity = BadgeRarity.COMMON,
        hidden = true
    )

    // READ_RECEIPTS is visible and RARE. Its five-hundred figure is description text only.
    AchievementId.READ_RECEIPTS -> BadgePopupInfo(
        name = "Read Receipts",
        description = "Five hundred messages received and read. You didn't miss a single one. Your inbox has never felt so seen. Therapists everywhere are jealous.",
        icon = Icons.Filled.DoneAll,
        color = Color(0xFF0277BD),
        rarity = BadgeRarity.RARE
    )

    // PATIENCE is the last branch but has no special role. The `when` picks entries by constant,
    // not by position, and a new AchievementId needs its own branch somewhere in this expression.
    AchievementId.PATIENCE -> BadgePopupInfo(
        name = "Patience",
        description = "You stared at a conversation for ten minutes and said nothing. Either you're composing a masterpiece or you fell asleep. The mesh respects both.",
        icon = Icons.Filled.HourglassBottom,
        color = Color(0xFF4E342E),
        rarity = BadgeRarity.COMMON,
        hidden = true
    )

}
