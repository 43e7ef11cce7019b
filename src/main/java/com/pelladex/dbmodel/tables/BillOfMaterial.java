package com.pelladex.dbmodel.tables;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;

/**
 * The bill of materials of an article (its code is the article's).
 */
@Entity
public class BillOfMaterial implements IEditable {

	@Id
	private String code;
	@OneToMany(mappedBy = "bill", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Material> materials = new ArrayList<>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<Material> getMaterials() {
		return materials;
	}

	/**
	 * The semi-finished components (not alternatives): those that have a bill of their own.
	 */
	public Material[] getWips() {
		return materials.stream().filter(m -> m.getPrimary() == null && m.isWip()).toArray(Material[]::new);
	}

	@Override
	public Object getPrimaryKey() {
		return code;
	}
}
