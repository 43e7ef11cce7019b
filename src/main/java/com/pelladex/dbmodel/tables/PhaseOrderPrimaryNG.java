package com.pelladex.dbmodel.tables;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

/**
 * The primary phase of a cycle, with the alternative machines it can run on.
 */
@Entity
public class PhaseOrderPrimaryNG extends PhaseNG {

	@OneToMany(mappedBy = "primary", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<PhaseOrderAlternativeNG> alternatives = new ArrayList<>();

	public List<PhaseOrderAlternativeNG> getAlternatives() {
		return alternatives;
	}
}
