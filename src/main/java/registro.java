class registro{//Tabla de símbolo de variables
    char tipo;//Tipo: Puede se 'i' = entero , 'd' = double , 's' = String , 'b' = boolean
    int dims;//Dimensiones: 0= Escalar, 1 = vector, 2 = matriz
    String valor[][][];//Stack: profundidad, altura, anchura
    /**
     * Starts at -1 so the first push lands on stack level 0.
     */
    int cr;//Referencial de registro
    
    public registro(char tipo, int alt, int anc){
        //Constructor para un registro
        this.tipo=tipo;//Definición del tipo de registro
        // When alt is 0 the variable is scalar even if anc is nonzero; anc of 0 with alt nonzero
        // gives a vector.
        if(alt==0 || anc==0){//Evaluación de las dimensiones
            //Se evalúa si se quiere declara un vector o un escalar
            if(alt==0){//Sin altura se declara un escalar
                this.dims=0;//Se declaran las dimensiones en 0 para ese caso
            }else{//Solo se declaró la altura
                this.dims=1;//La varible es un vector
            }
        }else{
            this.dims=2;//Se declaraon ambas dimensiones, todas mayores a 0
        }
        if(this.dims==2){//Se declara el arreglo de acuerdo a lo definido en las dimensiones 
            // Every shape keeps 64 copies on the first index, so stack depth is limited to levels
            // 0 to 63.
            this.valor = new String[64][alt][anc];
        }else if(this.dims==1){
            this.valor = new String[64][alt][1];//El vector usa una anchura de 1
        }else{
             this.valor = new String[64][1][1];
        }
        //inicialización del refrenial de registro
        this.cr=-1;//Para lograr que exista el valor 0 para la dimesión de la memoria de pila
        
        
    }
}
