/*
 * Runs a program for a small stack machine that is read from a .mvi text file. The file has a
 * symbol-table section of comma-separated label and variable entries, ended by a "#" line, and
 * then one instruction per line. main loads the symbols into a Hashtable and splits each
 * instruction into columns stored in clase_programa entries. It then checks the required labels
 * and interprets the entries from the first one until it reaches OPR 0,0. Every operand is a
 * String on one operand stack, while a second stack of routine names decides which variable layer
 * LOD, STO and input use. A single console reader serves the pauses, the program's input and the
 * step-by-step debug mode.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;

class mvi
{
	public static void main(String args[])
	{
		// pc is a 0-based index into codigo, both while instructions are loaded and while they
		// run. Program addresses are 1-based, so address N is codigo[N-1]. dpc is the 1-based line
		// where debugging starts. Left at 0 it never triggers, because pc never equals dpc - 1 =
		// -1.
		int pc, dpc;
		Boolean debug;

		pc = 0;
		dpc = 0;
		debug = false;

		// One reader for all console input, so that no line it has buffered is lost.
		BufferedReader teclado = new BufferedReader(new InputStreamReader(System.in));

		// intPattern takes an optional minus sign and digits only: "-12" matches, "+3" and "1.0"
		// do not. floatPattern also allows a fraction and a one- or two-digit exponent, so
		// "2.5e10" matches but "1e100" does not. Every integer string also matches floatPattern,
		// which is why the arithmetic cases test intPattern first.
		String intPattern = "^-?\\d+$";
		String floatPattern = "^-?\\d+(\\.\\d+)?((e|E)(\\+|-)?\\d{1,2})?$";

		System.out.println("\nMaquina Virtual I - Iniciando programa...\n");

		try
		{
			// Arguments are the file name, an optional "-d" modifier and an optional debug start
			// line. The extension check accepts only ".mvi" or ".MVI", so a mixed-case spelling
			// like ".Mvi" is rejected.
			if ( args.length == 0 )
			{
				System.out.println("\tNo se especifico el nombre del archivo a ejecutar");
			}
			else if ( args[0].endsWith(".mvi") || args[0].endsWith(".MVI") )
			{
				File arch = new File(args[0]);
				FileReader freader = new FileReader(arch);
				BufferedReader infile = new BufferedReader(freader);
				// Labels and variables share this table, keyed by name. Routine-local variables
				// are keyed "name@routine". Each lookup casts to one type, so a name used for both
				// kinds throws ClassCastException, which the outer handler reports.
				Hashtable ht = new Hashtable();

				// The first line is read before the arguments are examined, and the symbol loop
				// starts from it.
				String line = infile.readLine();

				if ( args.length > 1 )
				{
					// Any other text in args[1] only warns and waits for Enter. args[2] is still
					// honoured below.
					if ( args[1].equalsIgnoreCase("-d") )
					{
						debug = true;
					}
					else
					{
						System.out.println("\t'" + args[1] + "' es un modificador invalido, " +
						"se hara una ejecucion normal\n");

						System.out.println("\t\tPresione <ENTER> para continuar...\n");
						teclado.readLine();
					}
				}

				try
				{
					// If the file ends without a "#" line, line is null after this loop, so the
					// code section is skipped and nothing runs, with no message.
					while ( line != null )
					{
						if ( line.equals("#") )
						{
							// Reading past "#" here leaves line holding the first instruction line
							// for the code loop.
							line = infile.readLine();
							break;
						}

						String ops[] = line.split(",");

						// Lines without a comma, blank lines included, are skipped. An entry
						// starting with '$' is read as name,address. Any other entry needs
						// name,char,int,int for registro, and fewer fields throw here and fall
						// into the catch below.
						if ( ops.length != 1 )
						{
							if ( ops[0].charAt(0) == '$' )
							{
								ht.put(ops[0], new etiqueta(Integer.parseInt(ops[1])));
							}
							else
							{
								ht.put(ops[0], new registro(ops[1].charAt(0), Integer.parseInt(ops[2]), Integer.parseInt(ops[3])));
							}
						}

						line = infile.readLine();
					}
				}
				catch (Exception ex)
				{
					// Loading stops at the first bad entry, and nothing is loaded as code or run.
					System.out.println("\nHubo el siguiente error al estar cargando '" + line + "' en tabla de simbolos:\n\n\t" + ex + "\n");
					// A null line makes the check below skip tokenizing and execution entirely.
					line = null;
				}

				if ( line != null )
				{
					etiqueta t;
					// $LabelT's address sets how many instruction slots codigo gets. It is also
					// the upper bound for the debug start line.
					if ( (t = (etiqueta)ht.get("$LabelT")) == null )
					{
						System.out.println("\n\tError: Falta la etiqueta $LabelT en la tabla de simbolos");
					}
					else
					{
						// This applies only with exactly three arguments. A non-numeric args[2]
						// leaves dpc at 0 and lands in the error branch. With $LabelT at 40, "15"
						// is kept, while "50" or "x" becomes 1, so debugging starts at the very
						// first instruction.
						if ( args.length == 3 )
						{
							if ( args[2].matches(intPattern) )
							{
								dpc = Integer.parseInt(args[2]);
							}

							if ( dpc < 1 || dpc > t.dir )
							{
								dpc = 1;
								System.out.println("\n\tError: La linea de depuracion especificada no existe" + "\n\t\t   " +
									               "Se hara la depuracion desde la linea " + dpc + "\n");

								System.out.println("\t\tPresione <ENTER> para continuar...\n");
								teclado.readLine();
							}
							else
							{
								// A valid start line cancels the debug mode set by "-d", so
								// stepping begins only when pc reaches dpc - 1.
								debug = false;
							}
						}

						// Slots left unfilled because the file ends early stay null.
						clase_programa codigo[] = new clase_programa[t.dir];

						// Loading stops after t.dir stored instructions or at end of file. Any
						// lines beyond that are never read.
						while ( line != null && t.dir != pc )
						{
							int i, j;
							boolean comillas, comentario;
							// These are four columns per line. Column 0 is collected but never
							// stored; only columns 1 to 3 become the instruction and its two
							// operands.
							String fragq[] = new String[4];

							i = 0;
							comillas = false;
							comentario = false;
							for ( j = 0; j < fragq.length; j++ )
							{
								fragq[j] = "";
							}

							// A space, tab or comma outside quotes moves to the next column only
							// when the current column is non-empty, so leading blanks and runs of
							// separators collapse. Once column 3 is reached, any further fields
							// are appended to it with their separators dropped. For example, "  7
							// LIT  \"a b\",0" gives {"7","LIT","\"a b\"","0"}.
							for ( j = 0; j < line.length(); j++ )
							{
								String caracter = "" + line.charAt(j);

								// A ';' outside quotes ends the line. While still in column 0 the
								// whole line is dropped and takes no slot, as with "; nota" or
								// "12;x". Later in the line, only the rest is ignored and the
								// instruction is kept.
								if ( caracter.equals(";") && !comillas )
								{
									// Es un comentario
									if ( i == 0 )
									{
										// El ";" estaba en la primera columna
										comentario = true;
									}

									break;
								}

								// Entrar o salir de una cadena entre comillas
								if ( caracter.equals("\"") )
								{
									// The quote character itself is still appended below, so a
									// string literal keeps its double quotes on the stack.
									comillas = (comillas) ? false : true;
								}

								if ( ((caracter.equals(" ") || caracter.equals("\t") || caracter.equals(",")) && !comillas) )
								{
									// Verificar si no es un espacio seguido
									if ( fragq[i].length() != 0 && i < 3 )
									{
										i++;
									}
									continue;
								}

								// Concatenar
								fragq[i] = fragq[i] + caracter;
							}

							// The line is stored anyway after this message.
							if ( comillas )
							{
								System.out.println("\n\tError: Faltan comillas de cierre en la cadena en la linea " + (pc+1));
							}

							// A blank or whitespace-only line is stored as an entry with empty
							// strings. At run time it matches no instruction name and acts as a
							// no-op.
							if ( !comentario )
							{
								codigo[pc] = new clase_programa();
								codigo[pc].instruccion = fragq[1];
								codigo[pc].dir1 = fragq[2];
								codigo[pc].dir2 = fragq[3];

								pc++;
							}

							line = infile.readLine();
						}

						etiqueta l;

						// Both labels must exist. After this chain, l holds $LabelP.
						if ( (l = (etiqueta)ht.get("$PRINCIPAL")) == null )
						{
							System.out.println("\n\tError: Falta la etiqueta $PRINCIPAL en la tabla de simbolos");
						}
						else if ( (l = (etiqueta)ht.get("$LabelP")) == null )
						{
							System.out.println("\n\tError: Falta la etiqueta $LabelP en la tabla de simbolos");
						}
						else
						{
							// This only checks that $LabelP points at a loaded instruction.
							// Execution still begins at index 0, since pc is reset to 0 just
							// below.
							pc = l.dir - 1;

							if ( pc < 0 || pc >= codigo.length || codigo[pc] == null )
							{
								System.out.println("\n\tError: La direccion de inicio del programa principal no existe");
							}
							else
							{
								pc = 0;

								// pila holds every value as a String: numbers as decimal text,
								// strings with their quotes, booleans as "T"/"F", and "null" for
								// operations whose operands did not fit. contexto holds routine
								// names, and its top is the routine whose locals are in use.
								Stack pila = new Stack();
								Stack contexto = new Stack();

								System.out.println();

								// The run ends when an OPR whose operands are exactly "0" and "0"
								// is about to execute; that instruction itself does nothing. A
								// spelling such as "00" does not match.
								while ( !(codigo[pc].instruccion.equalsIgnoreCase("OPR") &&
									      codigo[pc].dir1.equals("0") && codigo[pc].dir2.equals("0") ) )
								{
									// "PRINCIPAL" is pushed every time this instruction runs,
									// including when a jump returns to it.
									if ( ((etiqueta)ht.get("$PRINCIPAL")).dir - 1 == pc )
									{
										// Se esta ejecutando el programa principal
										contexto.push("PRINCIPAL");
									}

									// With dpc 15, debug turns on just before codigo[14] runs and
									// stays on from then on.
									if ( dpc - 1 == pc )
									{
										// Activar el modo de depuracion
										debug = true;
									}

									if ( debug )
									{
										System.out.println("~~~\t" + (pc+1) + "\t" + codigo[pc].instruccion + "\t" + codigo[pc].dir1 + "," + codigo[pc].dir2);
									}

									if ( codigo[pc].instruccion.equalsIgnoreCase("LIT") )
									{
										// The operand is pushed as raw text, so LIT "hola",0
										// pushes the string with its quotes.
										pila.push(codigo[pc].dir1);
									}
									else if ( codigo[pc].instruccion.equalsIgnoreCase("LOD") )
									{
										// For a $label, the address is pushed as a decimal string.
										// This is how a return address reaches the stack for OPR
										// x,1.
										if ( codigo[pc].dir1.charAt(0) == '$' )
										{
											etiqueta e;

											if ( (e = (etiqueta)ht.get(codigo[pc].dir1)) == null )
											{
												System.out.println("\n\tError: La etiqueta " + codigo[pc].dir1 + " no existe en la tabla de simbolos\n");
												pc = 0;
												break;
											}

											pila.push(Integer.toString(e.dir));

											if ( debug )
											{
												System.out.println("\n~ La direccion de " + codigo[pc].dir1 + " es " + e.dir);
											}
										}
										else
										{
											registro r;

											// Inside a routine, "name@routine" is tried before the
											// plain name. Outside any routine, only the plain name
											// is used. STO and OPR 19 repeat this rule.
											if ( contexto.empty() )
											{
												r = (registro)ht.get(codigo[pc].dir1);
											}
											else if ( (r = (registro)ht.get(codigo[pc].dir1 + "@" + contexto.peek())) == null )
											{
												// La variable no existe en el contexto actual
												// por lo tanto se asume que es global y se obtiene
												r = (registro)ht.get(codigo[pc].dir1);
											}

											if ( r == null )
											{
												System.out.println("\n\tError: La variable '" + codigo[pc].dir1 + "' no existe en la tabla de simbolos\n");
												pc = 0;
												break;
											}

											if ( debug )
											{
												System.out.println("\n~ Pila: " + pila + "\n");
											}

											// Layer 0 is also used when the routine on top has the
											// same name as the variable being accessed.
											int capa_r;

											if ( contexto.empty() )
											{
												// Se esta ejecutando el programa principal
												capa_r = 0;
											}
											else if ( contexto.peek().toString().equalsIgnoreCase("PRINCIPAL") ||
												      contexto.peek().toString().equalsIgnoreCase(codigo[pc].dir1) )
											{
												// Se esta ejecutando el programa principal
												capa_r = 0;
											}
											else
											{
												// Inside a called routine the layer is that
												// routine's cr, which CAL raises by one per active
												// call. A first call uses layer 0 and a recursive
												// call uses layer 1, so each nesting level has its
												// own copy. This also applies to globals reached
												// through the fallback lookup above.
												capa_r = ((registro)ht.get(contexto.peek())).cr;
											}

											// dims selects scalar, vector or matrix. Indexes come
											// from the stack, with the row pushed before the
											// column, so the column is popped first.
											if ( r.dims == 0 )
											{
												// Escalar
												pila.push(r.valor[capa_r][0][0]);

												if ( debug )
												{
													System.out.println("~ " + codigo[pc].dir1 + " contiene " + r.valor[capa_r][0][0]);
												}
											}
											else if ( r.dims == 1 )
											{
												int fila = Integer.parseInt((String)pila.pop());

												// The row limit comes from layer 0's row count. An
												// out-of-range index prints an error and pushes
												// nothing, but execution goes on with the index
												// already consumed.
												if ( fila < 0 || fila > r.valor[0].length - 1 )
												{
													System.out.println("\tError: El indice en '" + codigo[pc].dir1 + "[" + fila + "]' esta fuera de rango");
												}
												else
												{
													pila.push(r.valor[capa_r][fila][0]);

													if ( debug )
													{
														System.out.println("~ " + codigo[pc].dir1 + "[" + fila + "]" + " contiene " + r.valor[capa_r][fila][0]);
													}
												}
											}
											else
											{
												int columna = Integer.parseInt((String)pila.pop());
												int fila = Integer.parseInt((String)pila.pop());

												if ( fila < 0 || fila > r.valor[0].length - 1 || columna < 0 || columna > r.valor[capa_r][0].length - 1 )
												{
													System.out.println("\tError: Alguno de los indices (o ambos) en\n\t       '" + codigo[pc].dir1 + "[" + fila + "," + columna + "]' esta fuera de rango");
												}
												else
												{
													pila.push(r.valor[capa_r][fila][columna]);

													if ( debug )
													{
														System.out.println("~ " + codigo[pc].dir1 + "[" + fila + "," + columna + "]" + " contiene " + r.valor[capa_r][fila][columna]);
													}
												}
											}
										}
									}
									else if ( codigo[pc].instruccion.equalsIgnoreCase("STO") )
									{
										// STO writes to the variable named in dir2, using the same
										// local-then-global lookup as LOD.
										registro r;

										if ( contexto.empty() )
										{
											r = (registro)ht.get(codigo[pc].dir2);
										}
										else if ( (r = (registro)ht.get(codigo[pc].dir2 + "@" + contexto.peek())) == null )
										{
											// La variable no existe en el contexto actual
											// por lo tanto se asume que es global y se obtiene
											r = (registro)ht.get(codigo[pc].dir2);
										}

										if ( r == null )
										{
											System.out.println("\n\tError: La variable '" + codigo[pc].dir2 + "' no existe en la tabla de simbolos\n");
											pc = 0;
											break;
										}

										if ( debug )
										{
											System.out.println("\n~ Pila: " + pila + "\n");
										}

										// The value is popped before any index, so a program
										// pushes indexes first. For m[1,2] <- v the order is push
										// 1, push 2, push v.
										String valor = (String)pila.pop();
										int capa_r;

										if ( contexto.empty() )
										{
											// Se esta ejecutando el programa principal
											capa_r = 0;
										}
										else if ( contexto.peek().toString().equalsIgnoreCase("PRINCIPAL") ||
											      contexto.peek().toString().equalsIgnoreCase(codigo[pc].dir2) )
										{
											// Se esta ejecutando el programa principal
											capa_r = 0;
										}
										else
										{
											capa_r = ((registro)ht.get(contexto.peek())).cr;
										}

										if ( r.dims == 0 )
										{
											r.valor[capa_r][0][0] = valor;

											if ( debug )
											{
												System.out.println("~ " + codigo[pc].dir2 + " <- " + valor);
											}
										}
										else if ( r.dims == 1 )
										{
											int fila = Integer.parseInt((String)pila.pop());

											if ( fila < 0 || fila > r.valor[0].length - 1 )
											{
												System.out.println("\tError: El indice en '" + codigo[pc].dir2 + "[" + fila + "] <- " + valor + "' esta fuera de rango");
											}
											else
											{
												r.valor[capa_r][fila][0] = valor;

												if ( debug )
												{
													System.out.println("~ " + codigo[pc].dir2 + "[" + fila + "]" + " <- " + valor);
												}
											}
										}
										else
										{
											int columna = Integer.parseInt((String)pila.pop());
											int fila = Integer.parseInt((String)pila.pop());

											if ( fila < 0 || fila > r.valor[0].length - 1 || columna < 0 || columna > r.valor[capa_r][0].length - 1 )
											{
												System.out.println("\tError: Alguno de los indices (o ambos) en\n\t       '" + codigo[pc].dir2 + "[" + fila + "," + columna + "] <- " + valor + "' esta fuera de rango");
											}
											else
											{
												r.valor[capa_r][fila][columna] = valor;

												if ( debug )
												{
													System.out.println("~ " + codigo[pc].dir2 + "[" + fila + "," + columna + "]" + " <- " + valor);
												}
											}
										}
									}
									else if ( codigo[pc].instruccion.equalsIgnoreCase("JMP") )
									{
										// JMP ignores dir1 and jumps unconditionally to the label
										// or numeric address in dir2.
										if ( codigo[pc].dir2.charAt(0) == '$' )
										{
											etiqueta e;

											if ( (e = (etiqueta)ht.get(codigo[pc].dir2)) == null )
											{
												System.out.println("\n\tError: La etiqueta " + codigo[pc].dir2 + " no existe en la tabla de simbolos\n");
												pc = 0;
												break;
											}

											if ( debug )
											{
												System.out.println("\n~ La etiqueta " + codigo[pc].dir2 + " tiene la direccion " + e.dir);
											}

											pc = e.dir;
										}
										else
										{
											pc = Integer.parseInt(codigo[pc].dir2);
										}

										// A target outside 1..codigo.length stops the run, and pc
										// keeps the bad value.
										if ( pc < 1 || pc > codigo.length )
										{
											System.out.println("\n\tError: La direccion a donde se realizara el salto no existe\n");
											break;
										}

										// Two is subtracted: one for the 1-based address and one
										// for the pc++ after the instruction. JMP 0,5 sets pc to
										// 3, then 4, which is codigo[4], address 5.
										pc = pc - 2;
									}
									else if ( codigo[pc].instruccion.equalsIgnoreCase("JMC") )
									{
										// The top value is popped every time, and the jump happens
										// only when it equals dir1 ignoring case. With JMC F,$L,
										// "f" jumps and "T" falls through with the value consumed.
										if ( codigo[pc].dir1.equalsIgnoreCase((String)pila.pop()) )
										{
											if ( codigo[pc].dir2.charAt(0) == '$' )
											{
												etiqueta e;

												if ( (e = (etiqueta)ht.get(codigo[pc].dir2)) == null )
												{
													System.out.println("\n\tError: La etiqueta " + codigo[pc].dir2 + " no existe en la tabla de simbolos\n");
													pc = 0;
													break;
												}

												if ( debug )
												{
													System.out.println("\n~ La etiqueta " + codigo[pc].dir2 + " tiene la direccion " + e.dir);
												}

												pc = e.dir;
											}
											else
											{
												pc = Integer.parseInt(codigo[pc].dir2);
											}

											if ( pc < 1 || pc > codigo.length )
											{
												System.out.println("\n\tError: La direccion a donde se realizara el salto no existe\n");
												break;
											}

											pc = pc - 2;
										}
									}
									else if ( codigo[pc].instruccion.equalsIgnoreCase("CAL") )
									{
										registro r;

										// The routine must be a variable entry, whose cr counts
										// its active calls and selects the layer its locals use.
										if ( (r = (registro)ht.get(codigo[pc].dir1)) == null )
										{
											System.out.println("\n\tError: La funcion o procedimiento '" + codigo[pc].dir1 + "' no esta definida\n");
											pc = 0;
											break;
										}

										// The name is pushed and cr raised before the jump, so the
										// routine's locals use the new layer from its first
										// instruction. CAL pushes no return address; OPR x,1 pops
										// one from pila, which a LOD $label before the call
										// supplies.
										contexto.push(codigo[pc].dir1);
										r.cr++;

										if ( codigo[pc].dir2.charAt(0) == '$' )
										{
											etiqueta e;
											if ( (e = (etiqueta)ht.get(codigo[pc].dir2)) == null )
											{
												System.out.println("\n\tError: La etiqueta " + codigo[pc].dir2 + " no existe en la tabla de simbolos\n");
												pc = 0;
												break;
											}

											if ( debug )
											{
												System.out.println("\n~ La etiqueta " + codigo[pc].dir2 + " tiene la direccion " + e.dir);
											}

											pc = e.dir;
										}
										else
										{
											pc = Integer.parseInt(codigo[pc].dir2);
										}

										if ( pc < 1 || pc > codigo.length )
										{
											System.out.println("\n\tError: La direccion a donde se realizara el salto no existe\n");
											break;
										}

										pc = pc - 2;
									}
									else if ( codigo[pc].instruccion.equalsIgnoreCase("OPR") )
									{
										// The operation code is dir2. Binary operations pop B (the
										// top) and then A, and push one result.
										switch ( Integer.parseInt(codigo[pc].dir2) )
										{
											case 1:
												// Return pops the routine name, lowers its cr, and
												// then pops the address. Address 10 gives pc 8, then
												// 9 after the increment, which is codigo[9], so
												// execution resumes at address 10. The popped
												// address is not range-checked.
												String nombre = (String)contexto.pop();
												((registro)ht.get(nombre)).cr--;

												if ( debug )
												{
													System.out.println("\n~ Fin de la funcion o procedimiento " + nombre);
												}

												pc = Integer.parseInt(pila.pop().toString()) - 2;
												break;
											case 2:
												// B es el tope de la pila, A el elemento debajo
												String B = pila.pop().toString();
												String A = pila.pop().toString();
												String R = "null";

												// Integers are tried first, so "2"+"3" gives "5",
												// not "5.0", and "2"+"2.5" gives "4.5". Anything
												// else is concatenated with every quote removed and
												// one pair added, so "\"ab\"" and "7" give
												// "\"ab7\"". Integer sums wrap on overflow, and a
												// numeral too long for int throws to the outer
												// handler.
												if ( A.matches(intPattern) && B.matches(intPattern) )
												{
													R = Integer.toString(Integer.parseInt(A) + Integer.parseInt(B));
												}
												else if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Float.toString(Float.parseFloat(A) + Float.parseFloat(B));
												}
												else
												{
													String concatenado = (A + B).replaceAll("\"", "");
													R = "\"" + concatenado + "\"";
												}
												pila.push(R);

												if ( debug )
												{
													System.out.println("\n~ " + A + " + " + B + " -> " + R);
												}
												break;
											case 3:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												// Subtraction, like multiplication below, has no
												// text fallback, so a non-numeric operand pushes
												// "null".
												if ( A.matches(intPattern) && B.matches(intPattern) )
												{
													R = Integer.toString(Integer.parseInt(A) - Integer.parseInt(B));
												}
												else if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Float.toString(Float.parseFloat(A) - Float.parseFloat(B));
												}

												pila.push(R);

												if ( debug )
												{
													System.out.println("\n~ " + A + " - " + B + " -> " + R);
												}
												break;
											case 4:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												if ( A.matches(intPattern) && B.matches(intPattern) )
												{
													R = Integer.toString(Integer.parseInt(A) * Integer.parseInt(B));
												}
												else if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Float.toString(Float.parseFloat(A) * Float.parseFloat(B));
												}

												pila.push(R);

												if ( debug )
												{
													System.out.println("\n~ " + A + " * " + B + " -> " + R);
												}
												break;
											case 5:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												// "/" always divides as float: 7/2 gives "3.5" and
												// 6/3 gives "2.0". A zero divisor or a non-numeric
												// operand pushes "null".
												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													if ( Float.parseFloat(B) == 0 )
													{
														if ( debug )
														{
															System.out.println("\n~ " + A + " / " + B + " -> " + R);
														}

														System.out.println("\n\tError: No se puede dividir entre 0");
													}
													else
													{
														R = Float.toString(Float.parseFloat(A) / Float.parseFloat(B));

														if ( debug )
														{
															System.out.println("\n~ " + A + " / " + B + " -> " + R);
														}
													}
												}
												else
												{
													if ( debug )
													{
														System.out.println("\n~ " + A + " / " + B + " -> " + R);
													}
												}

												pila.push(R);
												break;
											case 6:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													if ( Float.parseFloat(B) == 0 )
													{
														if ( debug )
														{
															System.out.println("\n~ " + A + " DIV " + B + " -> " + R);
														}

														System.out.println("\n\tError: No se puede dividir entre 0");
													}
													else
													{
														// DIV divides as floats and truncates toward zero by
														// the int cast: 7 DIV 2 gives "3" and -7 DIV 2 gives
														// "-3".
														R = Integer.toString((int)(Float.parseFloat(A) / Float.parseFloat(B)));

														if ( debug )
														{
															System.out.println("\n~ " + A + " DIV " + B + " -> " + R);
														}
													}
												}
												else
												{
													if ( debug )
													{
														System.out.println("\n~ " + A + " DIV " + B + " -> " + R);
													}
												}

												pila.push(R);
												break;
											case 7:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												// MOD accepts integers only, and Java's % keeps the
												// dividend's sign, so -7 MOD 3 gives "-1". "7.5" MOD
												// 2 pushes "null".
												if ( A.matches(intPattern) && B.matches(intPattern) )
												{
													if ( Integer.parseInt(B) == 0 )
													{
														if ( debug )
														{
															System.out.println("\n~ " + A + " MOD " + B + " -> " + R);
														}

														System.out.println("\n\tError: No se puede dividir entre 0");
													}
													else
													{
														R = Integer.toString(Integer.parseInt(A) % Integer.parseInt(B));

														if ( debug )
														{
															System.out.println("\n~ " + A + " MOD " + B + " -> " + R);
														}
													}
												}
												else
												{
													if ( debug )
													{
														System.out.println("\n~ " + A + " MOD " + B + " -> " + R);
													}
												}

												pila.push(R);
												break;
											case 8:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													// The power is computed in double and printed by
													// Double.toString, so 2 POT 3 gives "8.0".
													R = Double.toString(Math.pow(Float.parseFloat(A), Float.parseFloat(B)));
												}

												if ( debug )
												{
													System.out.println("\n~ " + A + " POT " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 9:
												A = pila.pop().toString();
												R = "null";

												// Negation flips the sign: "5" gives "-5", "-5"
												// gives "5", and "1.5" gives "-1.5". Text pushes
												// "null".
												if ( A.matches(intPattern) )
												{
													R = Integer.toString(-Integer.parseInt(A));
												}
												else if ( A.matches(floatPattern) )
												{
													R = Float.toString(-Float.parseFloat(A));
												}

												if ( debug )
												{
													System.out.println("\n~ - (" + A + ") -> " + R);
												}

												pila.push(R);
												break;
											case 10:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												// The comparisons in cases 10 to 13 are numeric
												// only. Non-numeric operands leave "null", which the
												// mapping below turns into "F", so comparing two
												// strings with > is always F.
												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Boolean.toString(Float.parseFloat(A) > Float.parseFloat(B));
												}

												R = (R.equalsIgnoreCase("true")) ? "T" : "F";

												if ( debug )
												{
													System.out.println("\n~ " + A + " > " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 11:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Boolean.toString(Float.parseFloat(A) < Float.parseFloat(B));
												}

												R = (R.equalsIgnoreCase("true")) ? "T" : "F";

												if ( debug )
												{
													System.out.println("\n~ " + A + " < " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 12:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Boolean.toString(Float.parseFloat(A) >= Float.parseFloat(B));
												}

												R = (R.equalsIgnoreCase("true")) ? "T" : "F";

												if ( debug )
												{
													System.out.println("\n~ " + A + " >= " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 13:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Boolean.toString(Float.parseFloat(A) <= Float.parseFloat(B));
												}

												R = (R.equalsIgnoreCase("true")) ? "T" : "F";

												if ( debug )
												{
													System.out.println("\n~ " + A + " <= " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 14:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												// Equality and inequality compare numerically when
												// both operands look numeric, so "1" = "1.0" is T.
												// Otherwise they compare text ignoring case, quotes
												// included, so "\"A\"" = "\"a\"" is T.
												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Boolean.toString(Float.parseFloat(A) != Float.parseFloat(B));
												}
												else
												{
													R = Boolean.toString(!A.equalsIgnoreCase(B));
												}

												R = (R.equalsIgnoreCase("true")) ? "T" : "F";

												if ( debug )
												{
													System.out.println("\n~ " + A + " <> " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 15:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												if ( A.matches(floatPattern) && B.matches(floatPattern) )
												{
													R = Boolean.toString(Float.parseFloat(A) == Float.parseFloat(B));
												}
												else
												{
													R = Boolean.toString(A.equalsIgnoreCase(B));
												}

												R = (R.equalsIgnoreCase("true")) ? "T" : "F";

												if ( debug )
												{
													System.out.println("\n~ " + A + " = " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 16:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												// OR and AND accept T or F in either case and push
												// "T" or "F". Any other operand gives "null", as
												// does NOT below.
												if ( (A.equalsIgnoreCase("t") || A.equalsIgnoreCase("f")) && (B.equalsIgnoreCase("t") || B.equalsIgnoreCase("f")) )
												{
													R = (A.equalsIgnoreCase("t") || B.equalsIgnoreCase("t")) ? "T" : "F";
												}

												if ( debug )
												{
													System.out.println("\n~ " + A + " | " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 17:
												B = pila.pop().toString();
												A = pila.pop().toString();
												R = "null";

												if ( (A.equalsIgnoreCase("t") || A.equalsIgnoreCase("f")) && (B.equalsIgnoreCase("t") || B.equalsIgnoreCase("f")) )
												{
													R = (A.equalsIgnoreCase("t") && B.equalsIgnoreCase("t")) ? "T" : "F";
												}

												if ( debug )
												{
													System.out.println("\n~ " + A + " & " + B + " -> " + R);
												}

												pila.push(R);
												break;
											case 18:
												A = pila.pop().toString();
												R = "null";

												if ( A.equalsIgnoreCase("t") )
												{
													R = "F";
												}
												else if ( A.equalsIgnoreCase("f") )
												{
													R = "T";
												}

												if ( debug )
												{
													System.out.println("\n~ ! (" + A + ") -> " + R);
												}

												pila.push(R);
												break;
											case 19:
												// Case 19 reads a line into the dir1 variable,
												// resolving it the same way as LOD. When the
												// variable is missing, this break leaves only the
												// switch, so unlike LOD and STO the run continues
												// with the next instruction.
												registro r;

												if ( contexto.empty() )
												{
													r = (registro)ht.get(codigo[pc].dir1);
												}
												else if ( (r = (registro)ht.get(codigo[pc].dir1 + "@" + contexto.peek())) == null )
												{
													// La variable no existe en el contexto actual
													// por lo tanto se asume que es global y se obtiene
													r = (registro)ht.get(codigo[pc].dir1);
												}

												if ( r == null )
												{
													System.out.println("\n\tError: La variable '" + codigo[pc].dir1 + "' no existe en la tabla de simbolos\n");
													break;
												}

												if ( debug )
												{
													System.out.print("\n~ Entrada: ");
												}

												int capa_r;

												if ( contexto.empty() )
												{
													// Se esta ejecutando el programa principal
													capa_r = 0;
												}
												else if ( contexto.peek().toString().equalsIgnoreCase("PRINCIPAL") ||
													      contexto.peek().toString().equalsIgnoreCase(codigo[pc].dir1) )
												{
													// Se esta ejecutando el programa principal
													capa_r = 0;
												}
												else
												{
													capa_r = ((registro)ht.get(contexto.peek())).cr;
												}

												if ( r.dims == 0 )
												{
													// Escalar
													r.valor[capa_r][0][0] = teclado.readLine();
                                                    // A 'C' variable gets quotes around the typed text,
                                                    // so typing hola stores "\"hola\"" like a literal.
                                                    // Other types store the text as typed, with no check
                                                    // against the patterns.
                                                    r.valor[capa_r][0][0] = (r.tipo == 'C') ? "\"" + r.valor[capa_r][0][0] + "\"" : r.valor[capa_r][0][0];

													if ( debug )
													{
														System.out.println("\n~ " + codigo[pc].dir1 + " <- " + r.valor[capa_r][0][0]);
													}
												}
												else if ( r.dims == 1 )
												{
													int fila = Integer.parseInt((String)pila.pop());

													if ( fila < 0 || fila > r.valor[0].length - 1 )
													{
														System.out.println("\tError: El indice en '" + codigo[pc].dir1 + "[" + fila + "]' esta fuera de rango");
													}
													else
													{
														r.valor[capa_r][fila][0] = teclado.readLine();
                                                        r.valor[capa_r][fila][0] = (r.tipo == 'C') ? "\"" + r.valor[capa_r][fila][0] + "\"" : r.valor[capa_r][fila][0];

														if ( debug )
														{
															System.out.println("\n~ " + codigo[pc].dir1 + "[" + fila + "]" + " <- " + r.valor[capa_r][fila][0]);
														}
													}
												}
												else
												{
													int columna = Integer.parseInt((String)pila.pop());
													int fila = Integer.parseInt((String)pila.pop());

													if ( fila < 0 || fila > r.valor[0].length - 1 || columna < 0 || columna > r.valor[capa_r][0].length - 1 )
													{
														System.out.println("\tError: Alguno de los indices (o ambos) en\n\t       '" + codigo[pc].dir1 + "[" + fila + "," + columna + "]' esta fuera de rango");
													}
													else
													{
														r.valor[capa_r][fila][columna] = teclado.readLine();
                                                        r.valor[capa_r][fila][columna] = (r.tipo == 'C') ? "\"" + r.valor[capa_r][fila][columna] + "\"" : r.valor[capa_r][fila][columna];

														if ( debug )
														{
															System.out.println("\n~ " + codigo[pc].dir1 + "[" + fila + "," + columna + "]" + " <- " + r.valor[capa_r][fila][columna]);
														}
													}
												}
												break;
											case 20:
												// Case 20 prints the popped value with every quote
												// removed and without a newline; case 21 does the
												// same with a newline.
												A = ((String)pila.pop()).replaceAll("\"", "");

												if ( debug )
												{
													System.out.print("\n~ Pantalla: ");
												}

												System.out.print(A);

												if ( debug )
												{
													System.out.println();
												}
												break;
											case 21:
												A = ((String)pila.pop()).replaceAll("\"", "");

												if ( debug )
												{
													System.out.print("\n~ Pantalla: ");
												}

												System.out.println(A);
												break;
											case 22:
												// Case 22 waits for Enter and discards the typed
												// line.
												teclado.readLine();
												break;
											case 23:
												// Case 23 prints 100 empty lines to scroll the
												// console. In debug mode it then shows the current
												// instruction again.
												for ( int z = 0; z < 100; z++ )
												{
													System.out.println();
												}

												if ( debug )
												{
													System.out.println("~~~\t" + (pc+1) + "\t" + codigo[pc].instruccion + "\t" + codigo[pc].dir1 + "," + codigo[pc].dir2 + "\n");
												}
												break;
											default:
												// An OPR x,0 whose x is not "0" also ends up here.
												// It only prints a message, and the run continues.
												System.out.println("\n\tError: La operacion " + Integer.parseInt(codigo[pc].dir2) + " en una operacion invalida\n");
												break;
										}
									}

									// Every instruction, jumps included, advances by one here,
									// which is why jump targets subtract 2 first.
									pc++;

									if ( debug )
									{
										System.out.println("\n~ Pila: " + pila + "\n");

										// In debug mode, each step waits for Enter after showing
										// the stack.
										teclado.readLine();
										System.out.println("\n\n\n");
									}

									// Running past the last slot without meeting OPR 0,0 stops the
									// run with this message.
									if ( pc == codigo.length )
									{
										System.out.println("\n\tError: No se encontro la instruccion <OPR  0,0>");
										break;
									}
								}

								// This repeats the start-line check because the halting
								// instruction never enters the loop body, so a start line pointing
								// at it still turns debug on.
								if ( dpc - 1 == pc )
								{
									// Activar el modo de depuracion
									debug = true;
								}

								if ( debug )
								{
									// pc > 0 skips the listing after errors that reset pc to 0,
									// which would otherwise show the first instruction instead of
									// the failing one.
									if ( pc > 0 && pc < codigo.length )
									{
										System.out.println("~~~\t" + (pc+1) + "\t" + codigo[pc].instruccion + "\t" + codigo[pc].dir1 + "," + codigo[pc].dir2 + "\n\n~ Pila: " + pila);
									}
								}
							}
						}
					}

				}

				// The file is closed only on the normal path; an exception skips straight to the
				// handlers below.
				infile.close();
			}
			else
			{
				System.out.println("\tExtension de archivo invalida, se esperaba '.mvi'");
			}

			System.out.print("\n\nPrograma terminado - Presione <ENTER> para salir...\n");
			teclado.readLine();
		}
		catch(FileNotFoundException ex)
		{
			System.out.println("\n\tError: Archivo no encontrado\n");
		}
		catch(Exception ex)
		{
			// Any other failure ends the run here without the final pause. That includes a
			// non-numeric operand, a pop from an empty stack, a wrong cast or a null slot. The
			// reported line is pc+1, the 1-based address being executed, or the next slot while
			// instructions were being loaded.
			System.out.println("\nHubo el siguiente error en la linea " + (pc+1) + " al estar ejecutando el archivo:\n\n\t" + ex + "\n");
		}
	}
}
