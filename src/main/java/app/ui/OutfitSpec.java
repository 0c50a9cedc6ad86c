/*
 * Plain mutable holder of one outfit's preview settings; the constructor copies its eleven
 * arguments in field order, and nothing here checks or converts them.
 */
package app.ui;

/**
 * One outfit as the shop previews it: type bits and page, the four part ids and the five colours
 * (0xRRGGBB), in the order OutfitPreview.setOutfit takes them.
 */
public class OutfitSpec {
    public int skillId;
    public int skillPage;
    public int hairId;
    public int headId;
    public int bodyId;
    public int miscId;
    /**
     * The five colours are kept exactly as passed, with no masking of the top byte.
     */
    public int hairColor;
    public int headColor;
    public int bodyColor;
    public int miscColor;
    public int skinColor;

    public OutfitSpec(int skillId, int skillPage, int hairId, int headId, int bodyId, int miscId,
            int hairColor, int headColor, int bodyColor, int miscColor, int skinColor) {
        this.skillId = skillId;
        this.skillPage = skillPage;
        this.hairId = hairId;
        this.headId = headId;
        this.bodyId = bodyId;
        this.miscId = miscId;
        this.hairColor = hairColor;
        this.headColor = headColor;
        this.bodyColor = bodyColor;
        this.miscColor = miscColor;
        this.skinColor = skinColor;
    }
}
