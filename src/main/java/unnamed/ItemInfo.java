package unnamed;

public class ItemInfo
{
    public static boolean isAdvanced(int i)
    {
        // Ids above 2 count as advanced.
        return i > 2;
    }

    /**
     * The static tables must be filled before this runs; i selects the same row in each table.
     */
    public ItemInfo(int i)
    {
        title = titles[i];
        description = descriptions[i];
        level = levels[i];
        price = prices[i];
        rank = ranks[i];
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(description);
        // displayText starts as a copy of the description.
        displayText = stringbuffer.toString();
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
