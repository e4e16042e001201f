// Stand-in for the host platform's data set field types.
package kd.bos.algo;

/** The type of a data set field. AnyType marks computed fields whose type is not known in advance. */
public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, DateType, BooleanType, AnyType
}
