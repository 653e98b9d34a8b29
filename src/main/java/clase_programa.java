/**
 * One p-code instruction; all three fields start as empty strings, not null.
 */
class clase_programa{//Clase para almacenar las datos de la memoria de programa
    String instruccion= new String();//operacion p-code
    String dir1= new String();//operando 1
    String dir2= new String();//operando 2
    public clase_programa(){
        //Constructor del programa
    }
}
