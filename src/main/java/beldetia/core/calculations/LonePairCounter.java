package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * <B>Calculates the number of lone pairs (LP) and free radical centers of atoms in a molecular graph.</B>
 * <P>
 * It can also set the calculated formal charges and radicals on the atoms
 * and determine the ionic type of charged atoms.
 */
public class LonePairCounter
{

	///////////////////////////////////////////////// Fields

	/**Reference to molecular graph*/
	private MoleculeGraph mol;

	/**Array of atoms in the molecule*/
	private MolAtom[] atomArray;

	/**Table to access atoms by their neighbourhood*/
	private int[][] bHtab;
	private int[][] cHtab;

	/**Number of atoms in<CODE>mol</CODE>*/
	private int atomCount;

	/**Atomic number of currently examined atom in atomArray*/
	int actPCount;

    /**Number of implicit non-bonded electrons of atoms*/
	private int[] implicitNBEC;

    /**Number of implicit lone pairs of atoms*/
	private int[] implicitEPC;

    /**Number of implicit lone electrons(free radical centers) of atoms*/
	private int[] implicitRC;

	/**Number of explicit lone pairs of atoms*/
	private int[] explicitEPC;

	/**Number of explicit lone electrons(free radical centers) of atoms*/
	private int[] explicitRC;

    /**Number of explicit non-bonded electrons of atoms*/
	private int[] explicitNBEC;

    /**Number of explicit bonded electrons of atoms for bond type monitoring*/
	private int[] explicitBEC;

	/**Number of all non-bonded electrons of atoms*/
	private int[] allNBEC;

	/**Number of all electrons of atoms*/
	private int[] allEC;

	/**Number of all lone pairs of atoms*/
	private int[] allEPC;

	/**List of calculated formal charges of the atoms*/
	private int[] formalCharge;

	/**Flags (0 or 1) of aromatic atoms whose bonding needs a correction*/
	private int[] araAtom;
     /**List of correction factor for charge count*/
    private int[] corr;



     boolean showFormaCharge = false;
     boolean shiftElectrons=false;

	/**Flag to write the calculated radicals to the atoms*/
	boolean showRadical = false;

	/**Bonding electron count of atoms*/
    int[] initBEC;

    /**False if the currently examined atom has a double bond*/
	boolean changeAble = false;

    /**Number of implicit hydrogens in<CODE>mol</CODE>*/
    int ImpHCount;

	/**The array containing the bond electron count of atoms*/
	int[] bondCount;

	/**The exit status of the calculation*/
	boolean exit;

	/**Symbols for easy program reading*/

	final int MINUS = -1;
	final int PLUS = 1;

	final int ZERO = 0;
	final int SUCCESS = 1;
	final int UNSUCCESS = 0;

	/**The array containing the main group numbers*/
	int[] MGN;
	/**The array containing the electronegativity*/
	double[] EN;
    /**True if the currently examined atom has no main group number*/
	boolean METAL;

	/**The ionic types of atoms*/
	public static final int IDE = -2;
	public static final int UIDE = -1;
	public static final int NEUTRAL = 0;
	public static final int YLIUM = 1;
	public static final int IUM = 2;
	public static final int IUM_YLIUM = 3;

	/**
	 *   Trace array: [i][0] element 1/0 reached/not reached, [1] on depth
	 */
	int[][] di;
	/**Array of delocalization abilities of the atom labels*/
       int[] delocAble;
	/** Spere size for breadth search*/
       int sphereSize;
	/** Queue Array of the breadth-first search*/
       int[] sAtom;





//////////////////////////////////////////Constructors

	/**
	 * Empty constructor for class.
	 * Sets molecule later.
	 */
	public LonePairCounter()
	{}

	/**
	 * Calculates the lone pairs of a molecular graph if no molecule is set yet.
	 *
	 * @param m the reference to a molecular graph
	 * @return the array of implicit lone pairs on atoms
	 *
	 */
	public int[] getLonePairCount(MoleculeGraph m)
	{
		if(mol==null){
			mol = m;
		    calcLonePairCount();
		}

		return implicitEPC;
	}

		/**
	 * Calculates the lone pairs of a molecular graph if no molecule is set yet.
	 *
	 * @param m the reference to a molecular graph
	 * @return the array of explicit lone pairs on atoms
	 *
	 */
	public int[] getExplicitLonePairCount(MoleculeGraph m)
	{
		if(mol==null){
			mol = m;
		    calcLonePairCount();
		}

		return explicitEPC;
	}


	/**
	 * Calculates the radicals of a molecular graph if no molecule is set yet.
	 *
	 * @param m the reference to a molecular graph
	 * @return the array of implicit radicals on atoms
	 */
	public int[] getImplicitRadicalCount(MoleculeGraph m)
	{
		if(mol==null){
			mol = m;
		    calcLonePairCount();
		}

		return implicitRC;
	}


	/**
	 * Sets the molecule.
	 */
	public void setMolecule(MoleculeGraph m)
	{
		mol = m;
	}

	//////////////////////////////////////////Methods

	/**
	 *
	 *	<B>Calculates lone pair count of the atoms in<CODE>m</CODE>.</B>
	 *
	 * @exception NullPointerException thrown if molecular graph is not set
	 *
	 */
	public void calcLonePairCount()
	{

		initLonePairCount();
		if (!exit)
		{
			calcLoneElectronCount();
			setLonePairCount();
		}

	}



	//////////////////////////////////////////Accesors

	/**
	 * Return array of implicit lone pair count on the atoms.
	 *
	 * @return the array containing implicit lone pairs of atoms, where an item is the lone pair count attached to <I>i.</I>th atom.
	 */
	public int[] getImplicitLonePairCount()
	{
		return implicitEPC;
	}

	/**
	 * Return array of explicit lone pair count on the atoms.
	 *
	 * @return the array containing explicit lone pairs of atoms, where an item is the lone pair count attached to <I>i.</I>th atom.
	 */
	public int[] getExplicitLonePairCount()
	{
		return explicitEPC;
	}



	/**
	 * Return array of implicit radicals on the atoms.
	 *
	 * @return the array containing free radical centers of atoms, where an item is the free radical center count attached to <I>i.</I>th atom.
	 */
	public int[] getImplicitRadicalCount()
	{
		return implicitRC;
	}

	/**
	 * Return array of explicit radicals on the atoms.
	 *
	 * @return the array containing free radical centers of atoms, where an item is the free radical center count attached to <I>i.</I>th atom.
	 */
	public int[] getExplicitRadicalCount()
	{
		return explicitRC;
	}

	/**
	 * Get the currently implicit number of non-bonded electrons.
	 *
	 * @return the array of number of non-bonded electrons on given atoms
	 */
	public int[] getImplictNBECounts()
	{
		return implicitNBEC;
	}





	/**
	 * Get the currently explicit number of non-bonded electrons.
	 *
	 * @return the array of explicit number of non-bonded electrons on given atoms, where an item is equal to 2*lonePairCount + radicalCount on <I>i</I>th atom
	 */
	public int[] getExplicitNBECounts()
	{
		return explicitNBEC;
	}

	/**
	 * Get the currently all number of non-bonded electrons.
	 *
	 * @return the array of number of all non-bonded electrons on given atoms
	 */
	public int[] getNBECounts()
	{
		return allNBEC;
	}




	/**
	 * Get the currently all number of electrons.
	 *
	 * @return the array of number of all electrons on given atoms, where an item is equal to (non-bonded electrons + bonding electrons) on <I>i</I>th atom
	 */
	public int[] getAllEC()
	{
		return allEC;
	}

	/**
	 * Get the currently all number of lone pairs count.
	 *
	 * @return the array of number of all lone pairs on given atoms, where an item is equal to (explicit + implicit lone pairs) on <I>i</I>th atom
	 */
	public int[] getLonePairCount()
	{
		return allEPC;
	}


	/**
	 * Get the currently explicit number of bonded electrons.
	 *
	 * @return the array of explicit number of bonded electrons on given atoms
	 */
	public int[] getExplicitBECounts()
	{
		return explicitBEC;
	}



	//////////////////////////////////////////////INIT ALGORITHM /////////////////////////////////////////////

	/**
	 * Initializes the working arrays and the element tables.
	 */
	private void initLonePairCount()
	{
		atomCount = mol.getAtomCount(); //Number of atoms in given molecule.
		ImpHCount = mol.getImplicitHcount();//Number of implicit hydrogens in molecule.


		setAromState();//Calculate Aromatic state of atoms
		//Create local memory
		atomArray = mol.getAtomArray();// Get array of atoms from molecule
		bHtab = mol.createBHtab();// Get array of the bond index to each neighbor atom index
		cHtab = mol.createCHtab();// Get array of the neighbor atoms to each atom index
		implicitNBEC = new int[atomCount];// array of non-bonded electrons on given atoms
		implicitEPC = new int[atomCount];// array of epc on given atoms
		implicitRC = new int[atomCount];// array of radicals on given atoms

		explicitEPC= new int[atomCount];// array of explicit epc on given atoms
		explicitRC = new int[atomCount];// array of explicit radical on given atoms
		explicitNBEC = new int[atomCount];// array of explicit nbc on given atoms
		explicitBEC = new int[atomCount];// array of explicit bonded electrons on given atoms
		allNBEC = new int[atomCount]; // array of number of non-bonded electrons on given atoms
		allEC = new int[atomCount];// array of number of electrons on given atoms
		allEPC = new int[atomCount];// array of lone pairs  on given atoms
		formalCharge = new int[atomCount];//List of calculated formal charges of the atoms
		initBEC = new int[atomCount];//The array containing the bonding electron count of atoms
		bondCount = new int[atomCount];//The array of bond electron counts on given atoms
		sAtom = new int[atomCount];

		setExistingLPCount();
		setExisitngRadicalCount();
		setDelocAbleAtoms();



		MGN = new int[139];// main group number of element's atomic number
		MGN[1]=1;//1=H
		MGN[5]=3;//5=B
		MGN[13]=3;//13=Al
		MGN[31]=3;//31=Ga
		MGN[49]=3;//49=In
		MGN[81]=3;//81=Tl
		MGN[6]=4;//6=C
		MGN[14]=4;//14=Si
		MGN[32]=4;//32=Ge
		MGN[50]=4;//50=Sn
		MGN[82]=4;//82=Pb
		MGN[7]=5;//7=N
		MGN[15]=5;//15=P
		MGN[33]=5;//33=As
		MGN[51]=5;//51=Sb
		MGN[83]=5;//83=Bi
		MGN[8]=6;//8=O
		MGN[16]=6;//16=S
		MGN[34]=6;//34=Se
		MGN[52]=6;//52=Te
		MGN[84]=6;//84=Po
		MGN[9]=7;//9=F
		MGN[17]=7;//17=Cl
		MGN[35]=7;//35=Br
		MGN[53]=7;//53=I
		MGN[85]=7;//85=At
		MGN[2]=8;//2=He
		MGN[10]=8;//10=Ne
		MGN[18]=8;//18=Ar
		MGN[36]=8;//36=Kr
		MGN[54]=8;//54=Xe
		MGN[86]=8;//86=Rn
		EN  = new double[150];// Electronegativity of element's atomic number
		EN[1]=2.1;//1=H
		EN[5]=2.0;//5=B
		EN[6]=2.5;//6=C
		EN[7]=3.0;//7=N
		EN[8]=3.5;//8=O
		EN[9]=4.0;//9=F
		EN[17]=3.0;//17=Cl
		EN[35]=2.8;//35=Br
		EN[53]=2.5;//53=I
		EN[16]=2.5;//16=S
		EN[34]=2.4;//34=Se
		EN[15]=2.1;//15=P
		EN[50]=1.8;//50=Sn




	}

	/**
	 * Set implicit lone pairs on atoms.
	 */
	private void setLonePairCount()
	{

		for (int i = 0; i < atomCount; i++) {

			int nlp = implicitNBEC[i] / 2;
			implicitEPC[i] = (nlp < 0) ? 0 : nlp;

		}

		for (int i = 0; i < atomCount; i++) {

			if(implicitNBEC[i]-2*implicitEPC[i]>=0){
				implicitRC[i]=implicitNBEC[i]-2*implicitEPC[i];
			}

		}
		for (int i = 0; i < atomCount; i++) {

			explicitNBEC[i]=2*explicitEPC[i]+explicitRC[i];
			allNBEC[i]=implicitNBEC[i]+explicitNBEC[i];
			allEC[i]=allNBEC[i]+initBEC[i];
			allEPC[i]=(explicitEPC[i]+implicitEPC[i]);
			explicitBEC[i]=allEC[i]-explicitNBEC[i]-implicitNBEC[i];//Helper for type settings

		}

		if(showRadical){
			addRadical();
		}
    }


	/**
	 * Shifts electrons between atoms to reduce the radical and charged atoms.
	 */
	private void reduceRadicalAtoms()
	{

		for (int i = 0; i < atomCount; i++) {
			if (isLP(i))
				{ continue; }
			if(getRequiredElectrons(i)>0){
				addElectronToAcceptor(i);
			}
		}
		for (int i = 0; i < atomCount; i++) {
			if (isLP(i))
				{ continue; }
			if(getRequiredElectrons(i)<0){
				getElectronFromDonor(i);
			}
		}
		for (int i = 0; i < atomCount; i++) {
			if (isLP(i))
				{ continue; }
			if(getActualCharge(i)>0 && !isProtonated(i)){
				neutralize(i);
			}
		}
		for (int i = 0; i < atomCount; i++) {
			if (isLP(i))
				{ continue; }
			if(isBadValenceState(i)){
				repairBadValenceState(i);
			}
		}
	}

    /**
	 * Checks if the atom has more valence electrons than its shell allows.
	 *
	 * @param i the index of atom
	 * @return true if atom is unreal bad valence state atom .
	 */
	private boolean isBadValenceState(int i)
	{
		int nbecL=getActualValenceElectronCount(i);
       if(atomArray[i].getAtno()<=10){
		    if(nbecL>8)// do valence state fixing if it is not legal valence state.
				return true;
		}else{
			if(nbecL>12)// do valence state fixing if it is not legal valence state.
				return true;
		}
		return false;
	}

	/**
	 * Return the actual valence electrons of the atom.
	 *
	 * @param i the index of atom
	 * @return the actual valence electrons of the atom.
	 */
	private int getActualValenceElectronCount(int i){

		return(implicitNBEC[i]+ 2*explicitEPC[i]+2*bondCount[i]+explicitRC[i]);

	}

	/**
	 * Return the actual free electrons of the atom.
	 *
	 * @param i the index of atom
	 * @return the actual free electrons of the atom.
	 */
	private int getActualFreeElectronCount(int i){

		return(implicitNBEC[i]+ 2*explicitEPC[i]+explicitRC[i]);

	}



	/**
	 * Electron shifting to fix bad valence state atom.
	 *
	 *
	 * @param i the index of atom
	 */
	private void repairBadValenceState(int i)
	{

		calcDelocPath(i, atomCount);
		int ok=UNSUCCESS;
		for (int j = 0; j < sphereSize && ok==UNSUCCESS; j++) {
			int ii = sAtom[j];
			if(isAcceptorChargeAble(ii)){
				if(setnvLECChange(ii,i)){ok=SUCCESS;}
			}
		}

	}

    /**
	 * Moves one free electron from the start atom to the acceptor atom.
	 *
	 * @param acceptor the index of atom
	 * @param  start the index of atom
	 * @return false if the start atom has no free electron
	 */
	private boolean setnvLECChange(int acceptor, int start)
	{
        if(implicitNBEC[start]-1<0){// +0/- case
		if(explicitRC[start]>0){// 0/- case
                explicitRC[start]--;
				implicitNBEC[acceptor]++;
		}else if(explicitEPC[start]>0){
                explicitEPC[start]--;
			    explicitRC[start]++;
				implicitNBEC[acceptor]++;
		}else{return false;}
	    }else{// + case
			implicitNBEC[start]--;
			implicitNBEC[acceptor]++;
	    }

		return true;
	}



    /**
	 *
	 *
	 * @param i the index of atom
	 * @return true if atom can accept an electron.
	 */
	private boolean isAcceptorChargeAble(int i)
	{

		if(isHybridForbidden(i))//If one more electron would overfill the shell
			return false;
		int cv_i=getActualCharge(i)-1;
		int cSign_i=getSign(cv_i);
		if(cSign_i!=ZERO){
		   if(!isChargeAble(i,cSign_i)){// If a neighbour has a charge of the same sign
			   return false;}
		}
		return true;
	}

	/**
	 * Checks the hydrogen state of an atom.
	 *
	 * @param i the index of atom
	 * @return true if there are at least one implicit or explicit hydrogen on atom.
	 */
	private boolean isProtonated(int i)
	{
		for (int j = 0; j < cHtab[i].length; j++) {
			int ii=cHtab[i][j];
			if(ii>=atomCount){
				return true;
			}else if(!isLP(ii)){
				if(atomArray[ii].getAtno()==1){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes the charge of the atom.
	 *
	 * @param i the index of atom
	 */
	private void neutralize(int i)
	{

		calcDelocPath(i, atomCount);
		boolean ok=false;
		int eli=atomArray[i].getAtno();
		for (int j = 0; j < sphereSize && ok==false; j++) {
			int ii = sAtom[j];
			int eii=atomArray[ii].getAtno();
			if(EN[eli]-EN[eii]>=0.5){
				//If electronegativity of starting atom is greater than neighbour
				int qq=getActualCharge(ii);
				if(qq==0){
					boolean nLP = isAtomHasLoneElectron(ii);
					if(nLP){
						if(!isForbiddenCharge(i,ii)){// If valence state fixing is not forbidden
							ok=setnvLECChange(i,ii);
						}
					}
				}
			}
		}

	}

    /**
	 * Checks the lone electron state of an atom.
	 *
	 * @param i the index of atom
	 * @return true if there are at least one lone electron on atom.
	 */
	private boolean isAtomHasLoneElectron(int i)
	{
		if(getActualFreeElectronCount(i)>0){
			return true;
		}
		return false;
	}

	/**
	 * Add an(or electron) comming from another atom.
	 *
	 * @param i the index of atom
	 */
	private void addElectronToAcceptor(int i)
	{

		calcDelocPath(i, atomCount);
		int ok=UNSUCCESS;
		for (int j = 0; j < sphereSize && ok==UNSUCCESS; j++) {
			int ii = sAtom[j];
			int pqec = getRequiredElectrons(ii);
			if(pqec<0){
				if(!isForbiddenCharge(i,ii)){// If valence state fixing is not forbidden
					if(setnvLECChange(i,ii)){ok=SUCCESS;}
				}
			}
		}
		int eli = atomArray[i].getAtno();
		for (int j = 0; j < sphereSize && ok==UNSUCCESS; j++) {
			int ii = sAtom[j];
			boolean nLP = isAtomHasLP(ii);
			if(nLP){
				int eii = atomArray[ii].getAtno();
				if(EN[eii]<EN[eli]){
					if(!isForbiddenCharge(i,ii)){// If valence state fixing is not forbidden
						if(setnvLECChange(i,ii)){ok=SUCCESS;}
					}
				}
			}
		}

	}

	/**
	 * Checks if the atom has at least two free electrons.
	 *
	 * @param i the index of atom
	 * @return true if there are at least two lone electron on atom.
	 */
	private boolean isAtomHasLP(int i)
	{
		if(getActualFreeElectronCount(i)>=2){
			return true;
		}
		return false;
	}


	/**
	 * Get an(or electron) comming from another atom.
	 *
	 * @param i the index of atom
	 */
	private void getElectronFromDonor(int i)
	{

		calcDelocPath(i, atomCount);
		int ok=UNSUCCESS;
		for (int j = 0; j < sphereSize && ok==UNSUCCESS; j++) {
			int ii = sAtom[j];
			int pqec = getRequiredElectrons(ii);
			if(pqec>0){
				if(!isForbiddenCharge(ii,i)){// If valence state fixing is not forbidden
					if(setnvLECChange(ii,i)){ok=SUCCESS;}
				}
			}
		}
		int eli = atomArray[i].getAtno();
		for (int j = 0; j < sphereSize && ok==UNSUCCESS; j++) {
			int ii = sAtom[j];
			int pqem = getRequiredElectrons(ii);
			if(pqem<0){
				int eii = atomArray[ii].getAtno();
				if(EN[eli]<EN[eii]){
					if(!isForbiddenCharge(ii,i)){// If valence state fixing is not forbidden
						if(setnvLECChange(ii,i)){ok=SUCCESS;}
					}
				}else if(EN[eli]==EN[eii]){
					if(implicitNBEC[i]<implicitNBEC[ii]){
						if(!isForbiddenCharge(ii,i)){// If valence state fixing is not forbidden
							if(setnvLECChange(ii,i)){ok=SUCCESS;}
						}
					}else{
						if(!isForbiddenCharge(ii,i)){// If valence state fixing is not forbidden
							if(setnvLECChange(ii,i)){ok=SUCCESS;}
						}
					}
				}else if(EN[eli]>EN[eii]){
					if(!isForbiddenCharge(ii,i)){// If valence state fixing is not forbidden
						if(setnvLECChange(ii,i)){ok=SUCCESS;}
					}
				}
			}
		}

	}

	/**
	 * Checks if an electron shift from atom j to atom i is forbidden.
	 *
	 * @param i the index of the accepting atom
	 * @param j the index of the donating atom
	 * @return true if the electron shift is forbidden.
	 */
	private boolean isForbiddenCharge(int i,int j)
	{
		if(isHybridForbidden(i)){
			return true;
		}
		int cv_i=getActualCharge(i)-1;
		int cSign_i=getSign(cv_i);
		int cv_j=getActualCharge(j)+1;
		int cSign_j=getSign(cv_j);
		if(cSign_i!=ZERO){
			if(!isChargeAble(i,cSign_i)){
				return true;}
		}
		if(cSign_j!=ZERO){
			if(!isChargeAble(j,cSign_j)){
				return true;}
		}
		if(cSign_i==cSign_j){
			return true;
		}
		return false;
	}

	/**
	 * Returns the sign of the given value.
	 *
	 * @param charge the charge of atom
	 * @return the sign of given value.
	 */
	private int getSign(int charge)
	{
		if(charge<0){return MINUS;}
		else if(charge>0){return PLUS;}
		else{return ZERO;}
	}

	/**
	 * Checks the charge signs of the neighbours of an atom.
	 *
	 * @param i the index of atom
	 * @param sign the charge sign of atom
	 * @return true if no neighbour has a charge of the given sign.
	 */
	private boolean isChargeAble(int i,int sign)
	{
		for (int j = 0; j < cHtab[i].length; j++) {
			int ii=cHtab[i][j];
			if (ii < atomCount) {
				int csign2=getSign(getActualCharge(ii));
				if(sign==csign2){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks the valence states forbiddences.
	 *
	 * @param i the index of atom
	 * @return true if one more electron would exceed the 8 (or 12) electron set of the atom.
	 */
	private boolean isHybridForbidden(int i)
	{
		int nbecL=getActualValenceElectronCount(i)+ PLUS;
		if(atomArray[i].getAtno()<=10){
		    if(nbecL>8)// If 8 electron set has more than 8 electrons,it is forbidden.
				return true;
		}else{
			if(nbecL>12)// If 12 electron set has more than 12 electrons,it is forbidden.
				return true;
		}
		return false;
	}

	/**
	 * Returns the number of electron which is required to make i closed shell electron set
	 *
	 * @param i the index of atom
	 * @return int value of (if required:+,if acceptable:-) electron number of atom.
	 */
	private int getRequiredElectrons(int i)
	{
		int atno=atomArray[i].getAtno();
		if(implicitNBEC[i]==ZERO){//if there is no implicit lone electron and the shell is not overfilled
			if(isTrueClosedShell(getActualFreeElectronCount(i)+initBEC[i],atno)){
				return ZERO;
			}
		}
		int bondElectrons=2* bondCount[i];//electrons in bonds
		int nbecL=getActualValenceElectronCount(i);
		int pqe=0;
		if(nbecL<8){//make possible to get a closed shell
			pqe=8-nbecL;
		}else{
			 if(nbecL==9 || nbecL==11){
				 if(bondElectrons<8){
					pqe=8-nbecL;
				 }else{
					pqe=bondElectrons-nbecL;
				 }
			 }
		}
		return pqe;
	}

	/**
	 * Checks if the electron count fits into the shell of the atom.
	 *
	 * @param nbecL the electron count of atom
	 * @param atno the atomic number of atom
	 * @return false if more than 12 electrons are on atoms after the 2nd period, or more than 8 electrons on atoms up to and including the 2nd period.
	 */
	private boolean isTrueClosedShell(int nbecL,int atno){
		if(atno<=10){//Before the 3rd period
			 if(nbecL>8 )// If 8 electron set has more than 8 electrons,it is not closed.
					return false;
		 }else{//After the 2nd period
			 if(nbecL>12)// If 12 electron set has more than 12 electrons,it is not closed.
					return false;
		}
		return true;
	}

	////////////////////////////////////////CALCULATION ALGORITHM////////////////////////////////////////

	/**
	 * Calculates the implicit non-bonded electrons in<CODE>m</CODE>.
	 * Calculates a general formal charge for each atoms at the end of algorithm too.
	 *
	 * @exception NullPointerException thrown if molecular graph is not set
	 */
	private void calcLoneElectronCount()
	{

		for (int i = 0; i < atomCount; i++) {

			if (isAnyBonded(i) || isLP(i))//skip atoms with a zero type bond and lone pair atoms
			 { continue; }
			MolAtom a = atomArray[i];


			if (a.getAtno() > 109){//skip atoms with atomic number above 109
				continue;
			}
			int fCharge = a.getCharge();
			if(fCharge!=0)//if an formal charge exists on atom
				{ formalCharge[i] = fCharge; }

			int mgn = getMainGroupNumber(i);//Get max valence electron count
			if(actPCount==2){mgn=2;}//make He closed shell

			if(METAL){//Metal
				continue;
		    }else{//Non-Metal
				int bonedBEC = getBondingElectrons(i, formalCharge[i]);
				initBEC[i] = bonedBEC;
				int nbpc = (int)(mgn- formalCharge[i] -0.5*bonedBEC-2*explicitEPC[i]-explicitRC[i]);
				if(araAtom[i] != 0&& changeAble&&!isArA(i)){//aromatic in the original but not in the current molecule
					nbpc = nbpc- 2;
					bondCount[i]+=1;
					corr[i]= -2;
				}

				implicitNBEC[i] = nbpc;
			}
		}
		if(shiftElectrons) { reduceRadicalAtoms(); }

		if(showFormaCharge) {

			for (int i = 0; i < atomCount; i++) {
				int mgn = getMainGroupNumber(i);//Get max valence electron count
				if(isAnyBonded(i)){//skipped above, so it keeps its own charge
					formalCharge[i]=atomArray[i].getCharge();
				}else if(METAL){//Metal
					continue;
				}else if(isLP(i)){
					continue;
				}else{//Non-Metal
					setFormalCharge(i,mgn,initBEC[i],corr[i]);
				}
			}
		    addFormalCharge();
	    }

	}

	/**
	 * Checks if atom has a bond of type 0.
	 *
	 * @param i the index of atom
	 * @return true if the given atom has a bond of type 0
	 */
	private boolean isAnyBonded(int i)
	{
		MolAtom a=mol.getAtom(i);
		int ii = a.getBondCount();
		for (int j = 0; j < ii; j++) {
			MolBond b=a.getBond(j);
			if (b.getType() == 0){
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives back the main group number of atom.
	 *
	 * @param i the index of atom in<CODE>atomArray</CODE>.
	 * @return the main group number of atom<CODE>atoms[i]</CODE>.
	 */
	private int getMainGroupNumber(int i)
	{
		actPCount=atomArray[i].getAtno();
		METAL = MGN[actPCount]==0;

		return MGN[actPCount];
	}

	/**
	 * Returns the of coordinated bonded electron number of atom
	 *
	 * @param i the index of atom
	 * @param charge the charge of atoms
	 * @return the number of coordinated bonded electrons of atom
	 */
	private int getBondingElectrons(int i, int charge){
		int aa = 0;//number of aromatic bonds
		boolean hasAroma = false;
		int bondingElectron=0;

		changeAble=true;
		for (int j = 0; j < cHtab[i].length; j++) {
			int ii = cHtab[i][j];
			if (ii < atomCount) {
				MolBond b = mol.getBond(bHtab[i][ii]);
				int bondType=b.getType();
				if(!isLP(ii)){
					if (bondType!=4){//not aromatic
						if(bondType==9)//count type 9 bonds as double bonds
						{bondType=2;}
						bondingElectron+=2*bondType;
						bondCount[i]+= bondType;
					}else{//aromatic bond
						aa++;
						hasAroma=true;
					}
					if(bondType==2){changeAble=false;}
				}

			} else {//implicit hydrogen
				bondingElectron+=2;
				bondCount[i]+=1;
			}
		}

		if (hasAroma) {// atom has aromatic bonds
			int atNr = atomArray[i].getAtno();
			switch (atNr) {
				case 5://B
						{
						bondingElectron+=2*2;
						bondCount[i] = bondCount[i]+2;
						return bondingElectron;
			     	}
				default://Population of others
				{
						if(aa==3){
							bondingElectron+=4*2;
							bondCount[i] = bondCount[i]+4;
						}else if(isPyridineOxideType(i)){//pyridine oxide group
							bondingElectron+=3*2;
							bondCount[i] = bondCount[i]+3;
						}else{
							if(cHtab[i].length==3){

								if(charge==0){
									bondCount[i] = bondCount[i]+3;
									switch(atNr){
										case 6:bondingElectron+=3*2;
											return bondingElectron;
										default:bondingElectron+=(8-explicitEPC[i]);
												return bondingElectron;
								}
								}else if(charge==PLUS){
									bondCount[i] = bondCount[i]+3;
									switch(atNr){
										case 7:bondingElectron+=3*2;
											return bondingElectron;
										default:bondingElectron+=4*2;
												return bondingElectron;
								}
								}else if(charge==MINUS){
									bondCount[i] = bondCount[i]+3;
									switch(atNr){
										case 6:bondingElectron+=3*2;
											return bondingElectron;
										case 7:bondingElectron+=3*2;
											return bondingElectron;
										default:bondingElectron+=4*2;
												return bondingElectron;
								}
								}


							}else if(cHtab[i].length==2){
							   if(charge==0){
									bondCount[i] = bondCount[i]+3;
									switch(atNr){
										case 7:bondingElectron+=3*2;
											return bondingElectron;
										case 6:bondingElectron+=4*2;
											return bondingElectron;
										default:bondingElectron+=4*2;
												return bondingElectron;
								    }
								}else if(charge==PLUS){
									bondCount[i] = bondCount[i]+3;
									switch(atNr){
										case 7:bondingElectron+=3*2;
											return bondingElectron;
										default:bondingElectron+=4*2;
												return bondingElectron;
								    }
								}else if(charge==MINUS){
									bondCount[i] = bondCount[i]+3;
									switch(atNr){
										case 6:bondingElectron+=3*2;
												return bondingElectron;
										default:bondingElectron+=4*2;
												return bondingElectron;
								    }
								}else if(charge==-2){
									bondCount[i] = bondCount[i]+2;
									switch(atNr){
										case 6:bondingElectron+=2*2;
											return bondingElectron;
										default:bondingElectron+=3*2;
												return bondingElectron;
								    }
								}


							}
						}
				}
			}
		}

		return bondingElectron;
	}

	/**
	 * Checks if given atom has a double bonded oxygen neighbour.
	 *
	 * @param i the index of atom
	 * @return true if given atom has a double bonded oxygen neighbour.
	 */
	private boolean isPyridineOxideType(int i)
	{
		for (int j = 0; j < cHtab[i].length; j++) {
			int ii=cHtab[i][j];
			if (ii < atomCount) {
				int eii=atomArray[ii].getAtno();
				if(eii==8){
					if(mol.getBond(bHtab[i][ii]).getType()==2)//depend only on double bonded oxygen neighbor
						{return true;}
				}
			}
		}
		return false;
	}

	/**
	 * Counts the explicit lone pair atoms attached to each atom.
	 */
	private void setExistingLPCount()
	{
		for (int i = 0; i < atomCount; i++) {
			for (int j = 0; j < cHtab[i].length; j++) {
				int ii=cHtab[i][j];
				if (ii < atomCount) {
					if(atomArray[ii].getAtno()==130){
						explicitEPC[i]++;//lone pairs must be explicit if they are existing
					}
				}
			}
		}
	}

	/**
	 * Checks if atom of given index is a lone pair.
	 *
	 * @param i the index of atom
	 * @return true if given atom is a lone pair.
	 */
	private boolean isLP(int i)
 	{
		if(atomArray[i].getAtno()==130)
		{	return true;
		}
		return false;
	}

	/**
	 * Set the formal charge of given atom.
	 *
	 * @param i the index of atom
	 * @param mgn the main group number of atom
	 * @param bonedBEC the number of bonded electrons of atom
	 * @param correction the charge correction of atom
	 */
	private void setFormalCharge(int i,int mgn, int bonedBEC,int correction){

			formalCharge[i]=(int)(mgn-(0.5)*bonedBEC-getActualFreeElectronCount(i)+correction);
	}

	/**
	 * get the actual charge of given atom.
	 *
	 * @param i the index of atom
	 *
	 */
	private int getActualCharge(int i){
		return (int)(getMainGroupNumber(i)-(0.5)*initBEC[i]-getActualFreeElectronCount(i)+corr[i]);
	}

	/**
	 * Checks if atom of given index has an aromatic bond.
	 *
	 * @param i the index of atom
	 * @return true if given index is valid and the atom has an attached aromatic bond.
	 */
	private boolean isArA(int i)
	{
		if (i >= atomCount){
			return false;
		}else if (atomArray[i].hasAromaticBond()){//If it has an aromatic bond then it is true
			return true;
		}

		return false;
	}

	/**
	 * Adds calculated formal charge to the molecule.
	 * It is used when showFormaCharge is true.
	 *
	 */
	private void addFormalCharge()
	{
		for (int i = 0; i < atomCount; i++) {
			atomArray[i].setCharge(formalCharge[i]);
		 }
	}



	/**
	 * Sets the calculated radical states on the atoms.
	 */
	private void addRadical()
	{
		int radical=0;
		for (int i = 0; i < atomCount; i++) {
			if (isLP(i)){ continue;}//do not set radicals to LP's
			radical = atomArray[i].getRadical(); //get actual radical of atom
			int nrad=implicitRC[i]+explicitRC[i];
		    atomArray[i].setRadical(0);
			if(nrad==radical){//if the count equals the actual radical value
				setFinalRadicalType(radical, i);
			}else if(nrad==1){
				setFinalRadicalType(1, i);
			}else if(nrad==2){
				setFinalRadicalType(6, i);
			}else if(nrad==3){
				setFinalRadicalType(3, i);
			}
		}

	}
	/**
	 * Set the number of radicals on each atom from its radical state number.
	 */
	private void setExisitngRadicalCount()
	{
		for (int i = 0; i < atomCount; i++) {

			if(isLP(i))continue;//Don't count radical of LP's

			int radical;
			switch(atomArray[i].getRadical())//get number of actual radical at each atom
			{
				case 1:radical=1;
					   break;
				case 2:radical=2;
					   break;
				case 3:radical=3;
					   break;
				case 6:radical=2;
					   break;
				case 7:radical=3;
				   	   break;
				case 11:radical=3;
					   break;
				case 10:radical=2;
				         break;
				default:radical=0;
			 }

			explicitRC[i]=radical;
		}
	}




	/**
	 * Sets the radical state of an atom.
	 *
	 * @param f the radical type
	 * @param i the index of atom
	 */
	private void setFinalRadicalType(int f, int i)
	{

		if(f==1){
			atomArray[i].setRadical(1);
		}else if(f==2){
			atomArray[i].setRadical(2);
		}else if(f==6){
			atomArray[i].setRadical(6);
		}else if(f==10){
			atomArray[i].setRadical(10);
		}else if(f==3){
			atomArray[i].setRadical(7);
		}


	}

	/**
	 * Marks the aromatic atoms whose bonding needs a correction:
	 * aromatic atoms other than carbon and boron, and negatively charged aromatic carbons.
	 * The aromatic state is read from a clone of the molecule.
	 */
	private void setAromState()
	{
		atomArray = mol.clone().getAtomArray();
		araAtom = new int[atomCount];
		corr = new int[atomCount];
		for (int i = 0; i < atomCount; i++) {
			if(isArA(i)){
				int atno=atomArray[i].getAtno();
				if(atno!=6 && atno!=5){
					araAtom[i]=1;
				}else if(atno==6 && atomArray[i].getCharge()<0){
					araAtom[i]=1;
				}
			}
		}
	}



	/**
	 * Marks the atoms which can take part in electron delocalization.
	 *
	 */
	private void setDelocAbleAtoms()
	{
		delocAble = new int[atomCount];

		for (int i = 0; i < atomCount; i++) {
			delocAble[i]=-1;
			if(isRightAtom(i)){delocAble[i]=1;}
		}

	}



	/**
	 * Checks if the atom can take part in electron delocalization.
	 *
	 */
	private boolean isRightAtom(int i)
	{
		int atno=atomArray[i].getAtno();
		if(atno==1){//prevent h
				return false;
		}else if(atno==7){//prevent tetravalent n
			if(cHtab[i].length!=4){
				return true;
			}else{
				return false;
			}
		}else if(atno==6){//prevent tetravalent C
			if(cHtab[i].length!=4){
				return true;
			}else{
				return false;
			}
		}
		return true;
	}

	/**
	 * Breadth-first search of the delocalizable atoms around atom i1
	 * up to the given depth. The found atoms are stored in sAtom,
	 * their number in sphereSize.
	 *
	 * @param i1 the index of the start atom
	 * @param maxLength the maximal search depth
	 */
	public void calcDelocPath(int i1, int maxLength)
	{
		int ei1=i1;
		sphereSize=0;//initialise the number of searched atoms in that sphere
		di = new int[atomCount][2];
		for (int i = 0; i < atomCount; i++) {
			sAtom[i] = -1;//Its element is an atom, which is in the sphereSize of first atom.
		}
		int depth=1;
		boolean go=true;
		int queuePos=0;// Queue position
		while (depth < maxLength + 1 & go) {
			if(ei1!=-1){
				for (int i = 0; i < cHtab[ei1].length; i++) {
					int ei2=cHtab[ei1][i];
					if (ei2 < atomCount && !isLP(ei2) && di[ei2][0] != 1 & ei2!= i1 && delocAble[ei2] == 1) // no implicit hydrogens allowed to follow the path
					{
						di[ei2][0] = 1;
						di[ei2][1] = depth;
						sAtom[sphereSize] = ei2;
						sphereSize = sphereSize + 1;
					}
				}
			}

			if (sAtom[queuePos] != -1) {
				ei1 = sAtom[queuePos];
				depth = di[ei1][1] + 1;
				go = true;
			} else {
				go = false;
			}
			queuePos = queuePos + 1;
		}

		if (sphereSize != 0) {
			di[i1][0]=1;
			di[i1][1]=0;
		}

		return;
	}

	/**
	 * Checks if atom is in any cycle.
	 *
	 * @param i the index of atom
	 * @return true if atom is in any cycle.
	 */
	private boolean isRingAtom(int i)
	{
		for (int j = 0; j < cHtab[i].length; j++) {
			int ii=cHtab[i][j];
			if (ii < atomCount) {
				if(isRingBond(i,ii)){
					return true;
				}
		    }
		}
		return false;
	}

	/**
	 * Checks if all neighbours of the atom are ring atoms.
	 *
	 * @param i the index of atom
	 * @return true if all neighbours of the atom are ring atoms and none is an implicit hydrogen.
	 */
	private boolean isCrossRing(int i)
	{
		for (int j = 0; j < cHtab[i].length; j++) {
			int ii=cHtab[i][j];
			if (ii < atomCount) {
				if(!isRingAtom(ii)){
					return false;
				}
		    }else{return false;}
		}
		return true;
	}



	/**
	 * Checks if the bond between atoms i1 and i2 is in a ring,
	 * searching a path from i1 to i2 without using that bond.
	 */
	private boolean isRingBond(int i1,int i2)
	{
		int ei1=i1;
		sphereSize=0;//initialise the number of searched atoms in that sphere
		di = new int[atomCount][2];
		for (int i = 0; i < atomCount; i++) {
			sAtom[i] = -1;//Its element is an atom, which is in the sphereSize of first atom.
		}
		int depth=1;
		boolean go=true;
		int queuePos=0;// Queue position
		while (depth < atomCount + 1 & go) {
			for (int i = 0; i < cHtab[ei1].length; i++) {
				int ii=cHtab[ei1][i];
				boolean skip= false;
				if(ei1==i1 &&ii==i2){skip=true;}
				if (ii < atomCount && !skip &&di[ii][0] != 1 &ii!= i1) // Only unsearched atoms are occupied
				{

					di[ii][0] = 1;
					di[ii][1] = depth;
					if(ii==i2 && depth>1){
						return true;
					}
					sAtom[sphereSize] = ii;
					sphereSize++;

				}
			}

			if (sAtom[queuePos] != -1) {
				ei1 = sAtom[queuePos];
				depth = di[ei1][1] + 1;
				go = true;
			} else {
				go = false;
			}
			queuePos = queuePos + 1;
			if(queuePos==atomCount){go = false;}

		}

		return false;
	}



	/**
	 *  Method to get ionic type of a charged atom
	 *
	 * @param m is the molecule graph of given molecule
	 * @param atom is the charged atom whose ionic type will be queried.
	 * @return NEUTRAL if the atom has no charge, otherwise one of
	 *         IDE, UIDE, YLIUM, IUM, IUM_YLIUM
	 *
	 */
	public static int getIonicType (MoleculeGraph m, MolAtom atom)
	{
	    if (atom.getCharge ()==0) {
		    return NEUTRAL;
		}

	    LonePairCounter lpCounter= new LonePairCounter ();
	    lpCounter.setMolecule (m);
	    lpCounter.calcLonePairCount ();
	    return lpCounter.getIonicType (atom);
	}


	/**
	 *  Method to get ionic type of a charged atom
	 *
	 * @param atom The charged atom whose ionic type will be queried.
	 * @return NEUTRAL if the atom has no charge, otherwise one of
	 *         IDE, UIDE, YLIUM, IUM, IUM_YLIUM
	 *
	 */
	public   int  getIonicType (MolAtom atom)
	{
         int index=mol.indexOf(atom);
	    int charge=atomArray[index].getCharge ();

		if (charge>0) {
			int actualFreeElc = 2*(implicitEPC[index]+explicitEPC[index])+explicitBEC[index];
			if (actualFreeElc >= 8 ) {
			    if (isProtonated (index)) {
                    return IUM;
				}
			    if (!isRingAtom (index)) {
                    if (isRaidcalParentExist (index,actualFreeElc)) {
                        if (isOnlySingleBonded (index)) {
                            return IUM;
						}
                        return YLIUM;
                    }
                    return IUM;
				}

			    if (isCrossRing (index)) {
                    return YLIUM;
				}

			    if (isSingleBondedNbExist (index)) {
                    return IUM;
				}
                return YLIUM;
			}

			if (charge>1) {
			    if (isSingleBondedNbExist (index)) {
			        if (isProtonated (index)) {
                        return IUM_YLIUM;
						}
					return YLIUM;
				}
                return YLIUM;
			}

		    if (isSingleBondedNbExist (index)) {
                if (explicitRC[index] != 0) {
                    return IUM;
				}

                return YLIUM;
			}

			return YLIUM;

		}

		if (charge<0) {
			int actualFreeElc = 2*(implicitEPC[index]+explicitEPC[index])+explicitBEC[index];
			int pairs = (implicitEPC[index]+explicitEPC[index]);

			if (actualFreeElc ==8) {
			    if (explicitRC[index] != 0) {
			        if (isNegativeHole (index)) {
                        return UIDE;
					}
                    return IDE;
				}

			    if (pairs==0) {
                    return UIDE;
				}

			    return IDE;
			}

		    if (explicitRC[index] != 0) {
			    if (isNegativeHole (index)) {
                    return UIDE;
				}
                return IDE;
			}
            return UIDE;
		}

		return NEUTRAL;
	}

	private boolean isNegativeHole (int atomIndex)
	{
        int atomicNr=atomArray[atomIndex].getAtno ();
		if ((MGN[atomicNr]<4)) {//if the main group number is below 4
			return true;
		}

		return false;

	}

	private boolean isRaidcalParentExist (int atomIndex, int actualFreeElc)
	{
        if (atomArray[atomIndex].getAtno()<=10) {
            if (actualFreeElc+ PLUS>8)// If 8 electron set has more than 8 electrons,it is forbidden.
		         {return false;}
		}else { 
    		int mgn=getMainGroupNumber (atomIndex);
    		if (mgn>5) {
    			if (actualFreeElc+PLUS>12)// If 12 electron set has more than 12 electrons,it is forbidden.
    		         {return false;}
    		}else if (mgn<=5) {
    			if (actualFreeElc+PLUS>10)// If 10 electron set has more than 10 electrons,it is forbidden.
    		         {return false;}
    		}
		}
		return true;
	}

	private boolean isOnlySingleBonded (int atomIndex)
	{

		for (int j = 0; j < cHtab[atomIndex].length; j++) {

		    int i=cHtab[atomIndex][j];
		    if (i < atomCount) {
                if (mol.getBond(bHtab[atomIndex][i]).getType()>1) {
                    return false;
				}

			}
		}

		return true;
	}

	private boolean isSingleBondedNbExist (int atomIndex)
	{

		for (int j = 0; j < cHtab[atomIndex].length; j++) {

		    int i=cHtab[atomIndex][j];
		    if (i < atomCount) {
                if (mol.getBond(bHtab[atomIndex][i]).getType()==1 && !isRingAtom(i)) {

                    return true;
				}

			}
		}

		return false;
	}





	/**
	 * Check whether the given int value is odd number or not.
	 *
	 * @param nr integer value
	 * @return true if nr is odd value, false otherwise
	 */
	protected boolean isOddNumber(int nr)
	{
		if((nr&1)==1)
			{return true;}
		return false;
	}

}
