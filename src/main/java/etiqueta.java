/**
 * A label maps a symbol to a program-memory index; the constructor stores it without a range
 * check.
 */
class etiqueta{//Clase para almacenar las etiquetas donde se almacena la posición dentro de la memoria de programa
    int dir;//Dirección de la memoria de programa a la cual se hará referencia cuando el compilador encuentre este símbolo
    public etiqueta(int d){
        //Constructor de las etiquetas
        dir=d;//Dirección a utilizar
        
    }
}
