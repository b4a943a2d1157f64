package com.midania.crossstitcheditorpro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Agrupador de puntadas para el modelo de datos.
 *
 */
public final class StitchPairList extends UndoAction {
	
	/**
	 * Each entry holds exactly one forward point and one back point.
	 */
	private ArrayList<StitchSelection> entries = new ArrayList<StitchSelection>();
	
	/**
	 * Añade una pareja de puntos a la lista, vinculados a un color por su identificador
	 * @param palette Identificador del color en la paleta local
	 * @param fore Primer punto a añadir
	 * @param back Segundo punto a añadir
	 */
	public void add(Integer palette, Stitch fore, Stitch back) {
		// singletonList gives fixed one-element lists, so an entry's points cannot be added to
		// later.
		entries.add(new StitchSelection(palette, Collections.singletonList(fore), Collections.singletonList(back)));
	}
	
	/**
	 * Obtiene las entradas
	 * @return una lista no modificable de selecciones de puntos
	 */
	public List<StitchSelection> getEntries() {
		// A read-only view: later adds show through it, but callers cannot modify the list.
		return Collections.unmodifiableList(entries);
	}

}
