/*
 * End-to-end JUnit tests that run mvi.main as a real program would run, then check the printed
 * text. Each test passes tables and code to correr(tabla, codigo, entrada). That call goes to
 * simple, which adds the required labels and line numbers, and then to archivo, which writes
 * p.mvi. correr(args, entrada) then swaps the standard streams and calls main. Every test writes
 * the same file name, so a second program in one test overwrites the first. The original streams
 * are always put back, even when main throws.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs mvi.main as the program is started: a .mvi file in a temporary folder, System.out captured
 * and System.in holding all the input lines at once, as from a pipe.
 */
class mviTest
{
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so p.mvi never carries
	 * over between tests.
	 */
	@TempDir
	Path dir;

	private String correr(String[] args, String... entrada)
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// The lines are joined and end with one more newline so the last line is complete; for
		// example "12","12","","" becomes "12\n12\n\n\n".
		System.setIn(new ByteArrayInputStream(String.join("\n", entrada).concat("\n").getBytes()));
		System.setOut(new PrintStream(salida, true));
		try
		{
			mvi.main(args);
		}
		finally
		{
			// Restoring in finally keeps a failing run from leaving later tests, or JUnit's own
			// output, on the redirected streams.
			System.setIn(in);
			System.setOut(out);
		}
		return salida.toString();
	}

	private String archivo(String contenido) throws Exception
	{
		// The returned path string is what main receives as its file argument.
		return Files.writeString(dir.resolve("p.mvi"), contenido).toString();
	}

	/** Symbol table with the three required labels at line 1, then the numbered code. */
	private String simple(String tabla, String codigo) throws Exception
	{
		String lineas[] = codigo.split("\n");
		// Table text is added as it stands, so each entry in tabla must end with a newline.
		// $LabelT gets the count of code lines, for example "$LabelT,3" for three lines, and "#"
		// ends the table.
		StringBuilder s = new StringBuilder(tabla + "$LabelT," + lineas.length + "\n$PRINCIPAL,1\n$LabelP,1\n#\n");
		for ( int i = 0; i < lineas.length; i++ )
		{
			// Code lines are numbered from 1, so the first becomes "1 LIT 2,0".
			s.append(i + 1).append(' ').append(lineas[i]).append('\n');
		}
		return archivo(s.toString());
	}

	private String correr(String tabla, String codigo, String... entrada) throws Exception
	{
		return correr(new String[] { simple(tabla, codigo) }, entrada);
	}

	@Test
	void ejecutaUnProgramaHastaOpr00() throws Exception
	{
		// 2 and 3 are added and stored in x, then loaded and written; the expected text starts
		// after a line break.
		String s = correr("x,E,0,0\n", "LIT 2,0\nLIT 3,0\nOPR 0,2\nSTO 0,x\nLOD x,0\nOPR 0,21\nOPR 0,0");
		assertTrue(s.contains("\n5\n"), s);
		assertTrue(s.endsWith("Programa terminado - Presione <ENTER> para salir...\n"), s);
	}

	@Test
	void sumaEnterosFlotantesYTexto() throws Exception
	{
		String s = correr("", "LIT 2,0\nLIT 3,0\nOPR 0,2\nOPR 0,21\nLIT 2.5,0\nLIT 1,0\nOPR 0,2\nOPR 0,21\n"
			+ "LIT \"ab\",0\nLIT 3,0\nOPR 0,2\nOPR 0,21\nOPR 0,0");
		// Adding shows the three result kinds: 5 for two integers, 3.5 when one is a float and ab3
		// when one is text.
		assertTrue(s.contains("\n5\n3.5\nab3\n"), s);
	}

	@Test
	void restoDeOperacionesAritmeticasYLogicas() throws Exception
	{
		String s = correr("", "LIT 5,0\nLIT 3,0\nOPR 0,3\nOPR 0,20\nLIT 5,0\nLIT 3,0\nOPR 0,4\nOPR 0,20\n"
			+ "LIT 7,0\nLIT 2,0\nOPR 0,5\nOPR 0,20\nLIT 7,0\nLIT 2,0\nOPR 0,6\nOPR 0,20\n"
			+ "LIT 7,0\nLIT 2,0\nOPR 0,7\nOPR 0,20\nLIT 2,0\nLIT 3,0\nOPR 0,8\nOPR 0,20\n"
			+ "LIT 4,0\nOPR 0,9\nOPR 0,20\nLIT T,0\nLIT F,0\nOPR 0,16\nOPR 0,20\n"
			+ "LIT T,0\nLIT F,0\nOPR 0,17\nOPR 0,20\nLIT T,0\nOPR 0,18\nOPR 0,21\nOPR 0,0");
		// OPR 0,20 writes with no line break, so the expected text is 2, 15, 3.5, 3, 1, 8.0, -4,
		// T, F and F run together.
		assertTrue(s.contains("\n2153.5318.0-4TFF\n"), s);
	}

	@Test
	void divisionEntreCeroDaNull() throws Exception
	{
		String s = correr("", "LIT 7,0\nLIT 0,0\nOPR 0,5\nOPR 0,21\nOPR 0,0");
		assertTrue(s.contains("No se puede dividir entre 0"), s);
		assertTrue(s.contains("\nnull\n"), s);
	}

	@Test
	void comparacionesDeNumerosYTexto() throws Exception
	{
		String s = correr("", "LIT 3,0\nLIT 2,0\nOPR 0,10\nOPR 0,20\nLIT 3,0\nLIT 2,0\nOPR 0,11\nOPR 0,20\n"
			+ "LIT 3,0\nLIT 3,0\nOPR 0,12\nOPR 0,20\nLIT 4,0\nLIT 3,0\nOPR 0,13\nOPR 0,20\n"
			+ "LIT 2,0\nLIT 2.0,0\nOPR 0,14\nOPR 0,20\nLIT \"a\",0\nLIT \"A\",0\nOPR 0,15\nOPR 0,20\n"
			+ "LIT \"a\",0\nLIT 1,0\nOPR 0,10\nOPR 0,21\nOPR 0,0");
		// The seven results, in order, are T, F, T, F, F, T and F; the last one compares "a" with
		// 1.
		assertTrue(s.contains("\nTFTFFTF\n"), s);
	}

	@Test
	void lineasDeCodigoComentariosYComillas() throws Exception
	{
		// Lines starting with ';' and text after ';' are skipped, tabs work as separators, and a
		// quoted string keeps its comma and double spaces.
		String s = correr(new String[] { archivo("$LabelT,3\n$PRINCIPAL,1\n$LabelP,1\n#\n; comentario\n"
			+ "1\tLIT\t\"a, b  c\",0\n; otro\n2 OPR 0,21 ; al final\n3 OPR 0,0\n") });
		assertTrue(s.contains("\na, b  c\n"), s);
		assertFalse(s.contains("Error"), s);
	}

	@Test
	void vectoresYMatrices() throws Exception
	{
		String s = correr("v,E,3,0\nm,E,2,2\n", "LIT 2,0\nLIT 9,0\nSTO 0,v\nLIT 1,0\nLIT 0,0\nLIT 7,0\nSTO 0,m\n"
			+ "LIT 2,0\nLOD v,0\nOPR 0,20\nLIT 1,0\nLIT 0,0\nLOD m,0\nOPR 0,21\n"
			+ "LIT 3,0\nLOD v,0\nLIT 0,0\nLIT 2,0\nLIT 1,0\nSTO 0,m\nOPR 0,0");
		// v[2] gets 9 and m[1,0] gets 7. Index 3 on v, whose size is 3, and column 2 on m, whose
		// size is 2, are both reported.
		assertTrue(s.contains("\n97\n"), s);
		assertTrue(s.contains("El indice en 'v[3]' esta fuera de rango"), s);
		assertTrue(s.contains("'m[0,2] <- 1' esta fuera de rango"), s);
	}

	@Test
	void saltosYCiclos() throws Exception
	{
		// i = 0; do { write i; i = i + 1 } while ( i < 3 ); then a jump by line number skips a write
		String s = correr("i,E,0,0\n$ciclo,3\n", "LIT 0,0\nSTO 0,i\nLOD i,0\nOPR 0,20\nLOD i,0\nLIT 1,0\nOPR 0,2\n"
			+ "STO 0,i\nLOD i,0\nLIT 3,0\nOPR 0,11\nJMC T,$ciclo\nJMP 0,16\nLIT \"no\",0\nOPR 0,21\nOPR 0,0");
		assertTrue(s.contains("\n012\n"), s);
		assertFalse(s.contains("\nno\n"), s);

		s = correr("", "JMP 0,9\nOPR 0,0");
		assertTrue(s.contains("La direccion a donde se realizara el salto no existe"), s);
		s = correr("", "LIT T,0\nJMC T,$nada\nOPR 0,0");
		assertTrue(s.contains("La etiqueta $nada no existe"), s);
	}

	@Test
	void funcionRecursivaDelEjemplo()
	{
		// The path is relative to the working folder, so the test needs ejemplos/factorial.mvi
		// there.
		String s = correr(new String[] { "ejemplos/factorial.mvi" });
		assertTrue(s.contains("\n5! = 120\n"), s);
	}

	@Test
	void entradaYSalidaPorConsola() throws Exception
	{
		String s = correr("c,C,0,0\nn,E,0,0\n", "OPR c,19\nOPR n,19\nOPR 0,22\nLOD c,0\nLIT 3,0\nOPR 0,2\nOPR 0,21\n"
			+ "LOD n,0\nLIT 3,0\nOPR 0,2\nOPR 0,20\nOPR 0,23\nLIT \"fin\",0\nOPR 0,21\nOPR 0,0", "12", "12", "", "");
		// "12" read into c, of type C, gives 123 when 3 is added. Read into n, of type E, it gives
		// 15. The expected text has exactly 100 line breaks between 15 and fin.
		assertTrue(s.contains("\n123\n15" + "\n".repeat(100) + "fin\n"), s);
	}

	@Test
	void depuracionDesdeUnaLinea() throws Exception
	{
		String p = simple("", "LIT 5,0\nLIT 6,0\nOPR 0,0");
		String s = correr(new String[] { p, "-d" });
		assertTrue(s.contains("~~~\t1\tLIT\t5,0"), s);
		assertTrue(s.contains("~ Pila: [5, 6]"), s);
		assertTrue(s.contains("~~~\t3\tOPR\t0,0"), s);

		// A line number after -d skips the trace of the lines before it.
		s = correr(new String[] { p, "-d", "2" });
		assertFalse(s.contains("~~~\t1\t"), s);
		assertTrue(s.contains("~~~\t2\tLIT\t6,0"), s);
	}

	@Test
	void argumentosDeDepuracionInvalidos() throws Exception
	{
		String p = simple("", "LIT 5,0\nOPR 0,0");
		String s = correr(new String[] { p, "-d", "9" });
		assertTrue(s.contains("La linea de depuracion especificada no existe"), s);
		assertTrue(s.contains("~~~\t1\tLIT\t5,0"), s);

		s = correr(new String[] { p, "-x" });
		// An unknown modifier turns tracing off.
		assertTrue(s.contains("'-x' es un modificador invalido"), s);
		assertFalse(s.contains("~~~"), s);
	}

	@Test
	void erroresDeArchivo() throws Exception
	{
		assertTrue(correr(new String[0]).contains("No se especifico el nombre del archivo"));
		// The extension is checked before the file is looked for.
		assertTrue(correr(new String[] { "p.txt" }).contains("Extension de archivo invalida"));
		assertTrue(correr(new String[] { dir.resolve("no.mvi").toString() }).contains("Archivo no encontrado"));
	}

	@Test
	void erroresDeTablaDeSimbolos() throws Exception
	{
		assertTrue(correr(new String[] { archivo("$PRINCIPAL,1\n$LabelP,1\n#\n1 OPR 0,0\n") })
			.contains("Falta la etiqueta $LabelT"));
		assertTrue(correr(new String[] { archivo("$LabelT,1\n$LabelP,1\n#\n1 OPR 0,0\n") })
			.contains("Falta la etiqueta $PRINCIPAL"));
		assertTrue(correr(new String[] { archivo("$LabelT,1\n$PRINCIPAL,1\n#\n1 OPR 0,0\n") })
			.contains("Falta la etiqueta $LabelP"));
		// $LabelP,2 points past the only code line.
		assertTrue(correr(new String[] { archivo("$LabelT,1\n$PRINCIPAL,1\n$LabelP,2\n#\n1 OPR 0,0\n") })
			.contains("La direccion de inicio del programa principal no existe"));

		String s = correr("x,E,a,0\n", "OPR 0,0");
		assertTrue(s.contains("al estar cargando 'x,E,a,0' en tabla de simbolos"), s);
		// A bad table line gives a message, but no "Error" appears and the run goes on.
		assertFalse(s.contains("Error"), s);
		assertTrue(correr("", "LIT \"abc,0\nOPR 0,0").contains("Faltan comillas de cierre en la cadena en la linea 1"));
	}

	@Test
	void erroresAlEjecutar() throws Exception
	{
		assertTrue(correr("", "LOD y,0\nOPR 0,0").contains("La variable 'y' no existe"));
		assertTrue(correr("", "LOD $y,0\nOPR 0,0").contains("La etiqueta $y no existe"));
		assertTrue(correr("", "CAL f,$f\nOPR 0,0").contains("La funcion o procedimiento 'f' no esta definida"));
		assertTrue(correr("", "LIT 1,0\nLIT 2,0").contains("No se encontro la instruccion <OPR  0,0>"));

		// OPR 0,2 needs two values on the stack; with only one, an EmptyStackException is reported
		// with its line.
		String s = correr("", "LIT 1,0\nOPR 0,2\nOPR 0,0");
		assertTrue(s.contains("error en la linea 2 al estar ejecutando el archivo"), s);
		assertTrue(s.contains("EmptyStackException"), s);
	}
}
