package com.velronia.syncrify.client;

/**
 * Maps paths between the folder a job reports (virtual) and the folder it actually reads, such as
 * a VSS shadow copy (actual).
 */
public interface PathMapper {

	/**
	 * @return the actual path, or null if it cannot be computed
	 */
	String toActualPath(String absoluteVirtualPath);

	/**
	 * @return the virtual path
	 */
	String toVirtualPath(String absoluteActualPath);
}
