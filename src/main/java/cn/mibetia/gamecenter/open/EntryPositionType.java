/*
 * Maps each entry position to a fixed numeric id; the ids have gaps (1, 2, 4, then 7 to 14). Both
 * lookups fall back to Common instead of failing, so getEntryPositionType(3) returns Common and
 * getId(null) returns 1.
 */
package cn.mibetia.gamecenter.open;

public enum EntryPositionType {
    Common(1),
    NavigationBar(2),
    // 书架
    Bookrack(4),
    // 专题
    Subject(7),
    // 幻灯
    Zhonghuawannianli_slide(8),
    // 各个按钮
    Zhonghuawannianli_button(9),
    // 精品
    Zhonghuawannianli_hot(10),
    //游戏账号页入口
    Account(11),
    //书城Banner
    BookCityBanner(12),
    //榜单
    Ranking(13),
    //游戏页
    LeftList(14);

    private int id;

    private EntryPositionType(int id) {
        this.id = id;
    }

    /**
     * The instance accessor is private, so outside code reads an id through the static
     * getId(EntryPositionType).
     */
    private int getId() {
        return id;
    }

    /**
     * Linear scan in declaration order; if two constants ever shared an id, the first declared
     * would win.
     */
    public static EntryPositionType getEntryPositionType(int id) {
        for (EntryPositionType et:
             values()) {
            if (et.getId() == id) {
                return et;
            }
        }

        // 如果遍历完还是没有拿到，就返回一个默认值
        return Common;
    }

    /**
     * 由EntryPositionType枚举拿到id
     * @param et
     * @return
     */
    public static int getId(EntryPositionType et) {
        // A non-null argument is always one of values(), so the loop returns its own id and only
        // null reaches the Common fallback.
        if (et != null) {
            for (EntryPositionType etype : values()) {
                if (etype.equals(et)) {
                    return etype.getId();
                }
            }
            // 如果遍历完还是没有拿到，就返回一个默认值
            return Common.getId();
        } else {
            return Common.getId();
        }
    }
}
