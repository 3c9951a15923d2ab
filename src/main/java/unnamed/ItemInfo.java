/*
 * Item record filled from parallel static tables indexed by item id. isAdvanced classes ids above
 * 2 as advanced.
 */
package unnamed;

public class ItemInfo
{
    public static boolean isAdvanced(int id)
    {
        // Ids 0 to 2 give false; 3 and above give true.
        return id > 2;
    }

    /**
     * The static tables must be filled before this runs; id selects the same row in each table.
     */
    public ItemInfo(int id)
    {
        title = titles[id];
        description = descriptions[id];
        level = levels[id];
        price = prices[id];
        rank = ranks[id];
        StringBuffer sb;
        (sb = new StringBuffer()).append(description);
        displayText = sb.toString();
    }
    public ItemInfo()
    {
    }
    public String title;
    private String description;
    public short level;
    public short price;
    public short rank;
    public String displayText;
    public static String titles[];
    public static String descriptions[];
    public static short levels[];
    public static short prices[];
    public static short ranks[];
    public static short values[];
    public static short extras[];
    public static String tags[];
}
