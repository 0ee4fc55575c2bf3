/*
 * Holds a fixed catalog of titles paired with lowercase initials strings and serves two read-only
 * views of it: prefix suggestions for typed initials, and the leading entries as hot picks. Both
 * views keep list order, so earlier entries win when the limit cuts the results short.
 */
package com.veltetix.app.data.search

/**
 * 热词推荐。按首字母前缀匹配，输入须全部为字母或数字。
 */
object HotCatalog {
    /**
     * suggest matches against initials, so initials must stay lowercase; an uppercase letter there
     * would never match the lowered input.
     */
    data class Entry(val title: String, val initials: String)

    private val list = listOf(
        Entry("复仇者联盟", "fczlm"), Entry("复仇者联盟4", "fczlm4"), Entry("蜘蛛侠", "zzx"),
        Entry("蜘蛛侠英雄无归", "zzxyxwg"), Entry("钢铁侠", "gtx"), Entry("美国队长", "mgdz"),
        Entry("雷神", "ls"), Entry("奇异博士", "qybs"), Entry("黑豹", "hb"), Entry("惊奇队长", "jqdz"),
        Entry("蚁人", "yr"), Entry("银河护卫队", "yhhwd"), Entry("死侍", "ss"), Entry("金刚狼", "jgl"),
        Entry("X战警", "xzj"), Entry("毒液", "dy"), Entry("黑寡妇", "hgf"), Entry("尚气", "sq"),
        Entry("永恒族", "yhz"), Entry("洛基", "lj"), Entry("旺达幻视", "wdhs"), Entry("阿凡达", "afd"),
        Entry("泰坦尼克号", "ttnkh"), Entry("变形金刚", "bxjg"), Entry("速度与激情", "sdyjq"),
        Entry("碟中谍", "dzj"), Entry("加勒比海盗", "jlbhd"), Entry("哈利波特", "hlbt"),
        Entry("指环王", "zhw"), Entry("霍比特人", "hbtr"), Entry("星球大战", "xqdz"),
        Entry("星际穿越", "xjcy"), Entry("盗梦空间", "dmkj"), Entry("终结者", "zjz"),
        Entry("第一滴血", "dydx"), Entry("敢死队", "gsd"), Entry("侏罗纪世界", "zlsj"),
        Entry("哥斯拉", "gsl"), Entry("环太平洋", "htpy"), Entry("头号玩家", "thwj"),
        Entry("沙丘", "sq2"), Entry("奥本海默", "abhm"), Entry("芭比", "bb"),
        Entry("疾速追杀", "jsjz"), Entry("流浪地球", "lldq"), Entry("满江红", "mjh"),
        Entry("长津湖", "cjh"), Entry("你好李焕英", "nhlyh"), Entry("唐人街探案", "trjta"),
        Entry("战狼", "zl"), Entry("热辣滚烫", "rlgt"), Entry("消失的她", "xstd")
    )

    fun getList(): List<Entry> = list

    /** 首字母前缀 → 标题列表，最多 limit 条。 */
    fun suggest(input: String, limit: Int = 6): List<String> {
        val norm = input.trim().lowercase()
        // A query with inner spaces or punctuation returns nothing, e.g. "g t". The query " GT "
        // becomes "gt", which matches gtx and gives 钢铁侠, while "sq" matches both sq and sq2.
        if (norm.isEmpty() || norm.any { !it.isLetterOrDigit() }) return emptyList()
        return list.asSequence()
            .filter { it.initials.startsWith(norm) }
            .map { it.title }.distinct().take(limit).toList()
    }

    /**
     * A negative limit makes take throw, here and in suggest.
     */
    fun hot(limit: Int = 8): List<String> = list.take(limit).map { it.title }
}
