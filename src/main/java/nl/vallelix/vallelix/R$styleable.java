/*
 * Holds fixed int arrays of attribute ids, one array per custom view name, in the layout of
 * Android styleable arrays, where a value is found by its position within the array.
 */
package nl.vallelix.vallelix;

public final class R$styleable {
  /**
   * Each array lists its ids in ascending order; this one has three entries, at positions zero to
   * two.
   */
  public static final int[] AvatarWithStatusImageView={
    2130968679, 2130968681, 2130969496
  };
  public static final int[] BulletIndicator={
    2130968911, 2130968912
  };
  public static final int[] CroppingImageView={
    2130969227
  };
  public static final int[] ExpandableFab={
    2130968943
  };
  public static final int[] FontAwesomeTextView={
    2130968954, 2130968955
  };
  public static final int[] InfinitePager={
    2130969167
  };
  public static final int[] LetterImageView={
    2130968659, 2130969579
  };
  /**
   * The longest array, with four ids at positions zero to three.
   */
  public static final int[] NetworkColorsButton={
    2130968645, 2130968646, 2130968647, 2130968654
  };
  public static final int[] SectionView={
    2130969033, 2130969427
  };
  public static final int[] SettingsItemView={
    2130969065, 2130969504, 2130969599
  };
  public static final int[] TintedImageView={
    2130969597
  };
}
