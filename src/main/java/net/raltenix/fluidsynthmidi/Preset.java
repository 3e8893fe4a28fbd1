package net.raltenix.fluidsynthmidi;

/**
 * One preset of the loaded sound font. The native side creates it through the constructor.
 */
public class Preset {

    public final int sfont_id;
    public final int banknum;
    public final int num;
    public final String name;

    public Preset(int sfont_id, int banknum, int num, String name) {
        this.sfont_id = sfont_id;
        this.banknum = banknum;
        this.num = num;
        this.name = name;
    }

    /**
     * The instrument spinner shows the preset by its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
