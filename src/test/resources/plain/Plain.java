/**
 * Class in no package and without the data annotation.
 */
public class Plain {
   public String text;
}
