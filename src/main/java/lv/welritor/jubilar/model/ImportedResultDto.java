/*
 * Carries the outcome of an import: a status, a message and the imported rows, all fixed at
 * construction and returned as the same references.
 */
package lv.welritor.jubilar.model;

import java.io.Serializable;
import java.util.List;

public class ImportedResultDto implements Serializable {

	private ImportStatus status;
	private String message;
	private List<ImportedRowDto> importedRows;

	public ImportedResultDto(ImportStatus status, String message, List<ImportedRowDto> importedRows) {
		this.status = status;
		this.message = message;
		this.importedRows = importedRows;
	}

	public ImportStatus getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public List<ImportedRowDto> getImportedRows() {
		return importedRows;
	}

	/**
	 * ERROR and REPORT are the only two statuses a result can carry.
	 */
	public enum ImportStatus {
		ERROR,
		REPORT;
	}
}
