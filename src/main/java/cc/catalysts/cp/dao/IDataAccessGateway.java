/*
 * One persistence gateway that combines the reading and writing contracts.
 */
package cc.catalysts.cp.dao;

public interface IDataAccessGateway extends IDataReader, IDataWriter {
}
