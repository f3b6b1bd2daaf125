/**
 * A script variable, declared by var.s or a '7' line and found by name.
 */
public class Variable
{
  String name;
  int value;
}
