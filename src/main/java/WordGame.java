/*
 * Holds the state of one Hangman puzzle and its scoring. Each entry in words starts with a
 * category letter; setWord strips that letter, maps it to a label and builds the masked view in
 * revealed. Puzzles are chosen by moving wordIndex forward by a random wordStep, wrapping at the
 * end of the list. guessLetter updates the revealed, wrong and guessed letters and the score, and
 * calculateScore later subtracts a time penalty. save writes only the index and the guessed
 * letters, so load must replay those letters through guessLetter to rebuild the rest.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class WordGame {

	public static final String[] words = {
		"LA SÁRGA FOLYÓ", "PHUNYADI MÁTYÁS", "PMICHAEL JACKSON", "LCSONGRÁD MEGYE",
		"TLASSIE HAZATÉR", "PHERNÁDI JUDIT", "TNEM TUDHATOM", "PKÁROLYI MIHÁLY",
		"LA KOMÁROMI VÁR", "PJANCSÓ MIKLÓS", "PBOB GELDOFF", "PDEBBIE HARRY",
		"TCYRANO DE BERGERAC", "LA NEMZETI MÚZEUM", "PLATINOVITS ZOLTÁN", "PJULIA ORMOND",
		"TCSILLAGOK HÁBORÚJA", "TEGY MAGYAR NÁBOB", "TAZ OPERAHÁZ FANTOMJA", "PFREDDIE MERCURY",
		"PPÁZMÁNY PÉTER", "TKÉK RAPSZÓDIA", "TÉSZAK DÉL ELLEN", "PDIEGO MARADONA",
		"PGEORGE GERSHWIN", "PSZÉCHENYI ISTVÁN", "TKÜLÖNÖS HÁZASSÁG", "TEGYPERCES NOVELLÁK",
		"TA FAJOK EREDETE", "TANYÁM TYÚKJA", "TPORGY ÉS BESS", "TNYOLC ÉS FÉL",
		"TA RÚT KISKACSA", "PANDRE AGASSI", "TA VÉGTELEN TÖRTÉNET", "PJESSICA LANGE",
		"PJOHN LENNON", "LA MALÁJ FÉLSZIGET", "LA MÁRAMAROSI HAVASOK", "LA JÓ REMÉNYSÉG FOKA",
		"PDUSTIN HOFFMANN", "TA LEGYEK URA", "LA TELEKI VULKÁN", "TJANCSI ÉS JULISKA",
		"PUDVAROS DOROTTYA", "LA BÉCSI OPERAHÁZ", "TBORISZ GODUNOV", "PVENUS WILLIAMS",
		"TA VÁGY VILLAMOSA", "PSYLVESTER STALLONE", "PLIONEL RICHIE", "PGÁLVÖLGYI JÁNOS",
		"PCHARLES DE GAULLE", "PFRANCO ZEFFIRELLI", "LJERUZSÁLEM", "PSTEVEN SPIELBERG",
		"LA KELETI PÁLYAUDVAR", "PROBERT REDFORD", "PEPERJES KÁROLY", "PGIUSEPPE VERDI",
		"PJULIUS CAESAR", "PWHOOPI GOLDBERG", "PSIGMUND FREUD", "PVINCENT VAN GOGH",
		"TA HÁROM MUSKÉTÁS", "LWIMBLEDON", "TEROICA SZIMFÓNIA", "PÓNODI HENRIETTE",
		"TMICIMACKÓ KUCKÓJA", "PHIDEGKÚTI NÁNDOR", "PMIKSZÁTH KÁLMÁN", "TJURASSIC PARK",
		"LHO SHI MINH VÁROS", "PSHARON STONE", "LA PÁRIZSI NOTRE DAME", "PSZÖRÉNYI LEVENTE",
		"PJOHN TRAVOLTA", "LA JÁKI TEMPLOM", "PNICOLE KIDMAN", "PSZELES MÓNIKA",
		"TA MAGÁNYOS CÉDRUS", "PHARRISON FORD", "LA CSALLÓKÖZ", "PPETER PAUL RUBENS",
		"TSZEGET SZEGGEL", "TKINCSES SZIGET", "LBUENOS AIRES", "THOSSZÚ FORRÓ NYÁR",
		"PPRESSER GÁBOR", "TJADVIGA PÁRNÁJA", "TNINCS BOCSÁNAT", "TFÉNYES SZELEK",
		"TA VADON SZAVA", "LA MONT BLANC CSÚCSA", "PFARKASHÁZY TIVADAR", "TTÁVOL AFRIKÁTÓL",
		"TBESZTERCE OSTROMA", "TMAGÁNYOS CÉDRUS", "TA DZSUNGEL KÖNYVE", "TA SAKÁL NAPJA",
		"LA SZIGETKÖZ", "PCHARLIE CHAPLIN", "TVÉNUSZ SZÜLETÉSE", "LA MOUNT EVEREST",
		"LA MILANOI SCALA", "TTOLDI SZERELME", "TÓZ A NAGY VARÁZSLÓ", "PAGATHA CHRISTIE",
		"TJÓREGGELT VIETNAM", "THÁBORÚ ÉS BÉKE", "LA VÉN PETERDI HÁZA", "LA MADRIDI PRADO",
		"LA CSENDES ÓCEÁN", "PFRANCIS FORD COPPOLA", "LA SZUEZI CSATORNA", "PLEV TOLSZTOJ",
		"PKOSSUTH LAJOS", "PELVIS PRESLEY", "PROBERT DE NIRO", "LA BUDAI RÓZSADOMB",
		"TROMEÓ ÉS JÚLIA", "PEGERSZEGI KRISZTINA", "TEGRI CSILLAGOK", "TA MACSKAFOGÓ",
		"TANNA FRANK NAPLÓJA", "TA BIRODALOM VISSZAVÁG", "PKODÁLY ZOLTÁN", "TGULLIVER UTAZÁSAI",
		"LSOMOGY MEGYE", "TCANTERBURY MESÉK", "PJEREMY IRONS", "TISKOLA A HATÁRON",
		"LA MEXIKÓI ÖBÖL", "LROLAND GARROS", "PALBERT FLÓRIÁN", "TERDÉLY ARANYKORA",
		"TNEM ÉN KIÁLTOK", "PDENZEL WASHINGTON", "TA VÁROS PEREMÉN", "TTWIST OLIVÉR",
		"LPÁPUA ÚJ GUINEA", "PEÖTVÖS LÓRÁND", "LA TIHANYI FÉLSZIGET", "TBARÁTOK KÖZT",
		"TAZ ELVESZETT CIRKÁLÓ", "PJIM MORRISON", "TÁGNES ASSZONY", "TSZÉP ÚJ VILÁG",
		"LAZ ARAB FÉLSZIGET", "TA VÁROS PEREMÉN", "PERNEST HEMINGWAY", "TBOLONDOK HAJÓJA",
		"PMARIE OSMOND", "LLOS ANGELES", "TAMERIKAI SZÉPSÉG", "LA PÁRIZSI LOUVRE",
		"PERIC CLAPTON", "PALBERT EINSTEIN", "TFEKETE GYÉMÁNTOK", "LA KANYARGÓ TISZA",
		"PZÁMBÓ JIMMY", "PJÓZSEF ATTILA", "PMICK JAGGER", "LA HÚSVÉT SZIGET",
		"PPETE SAMPRAS", "TA MÉZGA CSALÁD", "TA KERESZTAPA", "PMICHAEL DOUGLAS",
		"TELFÚJTA A SZÉL", "TA MAKRANCOS HÖLGY", "TSZÖKTETÉS A SZERÁJBÓL", "LA DELPHI JÓSDA",
		"LA JÁNOSHEGYI KILÁTÓ", "TUTAS ÉS HOLDVILÁG", "PZINADINE ZIDANE", "PCINDY CRAWFORD",
		"LA GOLAN FENNSIK", "PGEORGE ORWELL", "PANTONIO BANDERAS", "LA HOLD SÖTÉT OLDALA",
		"PKOVÁCS ISTVÁN", "PGROSICS GYULA", "LA MAGAS TÁTRA", "LMONTE CARLO",
		"PRADNÓTI MIKLÓS", "PCLINT EASTWOOD", "PMARGARET THATCHER", "LA PERZSA BIRODALOM",
		"TTAMÁS BÁTYA KUNYHÓJA", "LTRÓJA ROMJAI", "TSOPHIE VÁLASZTÁSA", "TEGY CSODÁLATOS ELME",
		"TMARIO ÉS A VARÁZSLÓ", "PMICHELE PFEIFFER", "LAZ EGRI MINARET", "TSCHINDLER LISTÁJA",
		"TÉRZELMEK ISKOLÁJA", "PCSOKONAI VITÉZ MIHÁLY", "PJANICE JOPLIN", "THETEDIK EKLOGA",
		"PBATTHYÁNY LAJOS", "TSÖTÉTSÉG DÉLBEN", "LPEARL HARBOR", "TA KUTYÁK DALA",
		"TREJTELMES SZIGET", "TEGEREK ÉS EMBEREK", "PEMMA THOMPSON", "LAZ ESZTERGOMI BAZILIKA",
		"PSEAN CONNERY", "TA GYERTYÁK CSONKIG ÉGNEK", "LSALT LAKE CITY", "PDAVID BECKHAM",
		"LA NAGY RABSZOLGA TÓ", "TFORREST GUMP", "LAZ EGYESÜLT ÁLLAMOK", "TA TÜCSÖK ÉS A HANGYA",
		"TSZÁZ ÉV MAGÁNY", "PBETHLEN GÁBOR", "TA WALESI BÁRDOK", "TAZ UTOLSÓ MOHIKÁN",
		"LA RÓMAI TREVI KÚT", "LGIBRALTÁRI SZOROS", "PPUSKÁS FERENC", "LAZ ADRIAI TENGER",
		"LAZ OLAJFÁK HEGYE", "TÖDIPUSZ KIRÁLY", "PESTERHÁZY PÉTER", "PGOLDIE HAWN",
		"PKARINTHY FRIGYES", "TTOM SAWYER KALANDJAI", "THARMONIA CAELESTIS", "PZALATNAY SAROLTA",
		"TVALAHOL EURÓPÁBAN", "TAKIÉRT A HARANG SZÓL", "TAHOGY TETSZIK", "PGERARD DEPARDIEU",
		"TA KIS HERCEG", "PLISZT FERENC", "LRIO DE JANEIRO", "LBÉKÉSCSABA",
		"LA BUDAI VÁR", "TA VELENCEI KALMÁR", "PNEUMANN JÁNOS", "LGUATEMALA VÁROS",
		"TMEZTELENEK ÉS HOLTAK", "TSZEPTEMBER VÉGÉN", "TAZ ANGOL BETEG", "TAZ EMBER TRAGÉDIÁJA",
		"PBARTÓK BÉLA", "PSUSAN SARANDON", "PJENNIFER CAPRIATI", "PBARBRA STREISAND",
		"PBRIGITTE BARDOT", "LA SZAHARA SIVATAG", "PROBIN WILLIAMS", "LAZ ÉSZAKI SARK",
		"PEDGAR ALLEN POE", "TMICI NÉNI KÉT ÉLETE", "LMAGAS DÉVA VÁRA", "PDANTE ALLIGHIERI",
		"TKÉSEI SIRATÓ", "TPIROSKA ÉS A FARKAS", "TVÖRÖS ÉS FEKETE", "TMONTE CHRISTO GRÓFJA",
		"PLUCIANO PAVAROTTI", "LA PRÁGAI VENCEL TÉR", "LA SEGESVÁRI CSATATÉR", "LA VELENCEI LAGÚNÁK",
		"LA PÁRIZSI DIADALÍV", "PFEDERICO FELLINI", "PDÉRYNÉ SZÉPPATAKI RÓZA"
	};

	// Egy gombhoz tartozó betűk
	private static final String[] keypadLetters = {
		"AÁBC", "DEÉF", "GHIÍ", "JKL", "MNOÓÖ", "PQRS", "TUÚÜV", "WXYZ"};

	/**
	 * Static, so every WordGame shares them, and each new instance picks them again at random.
	 */
	public static int wordIndex;
	public static int wordStep;
	private int score = 0;
	public int currentIndex; // A kitalálandó szó sorszáma a kategóriával együtt
	public String currentWord = null; // A kitalálandó szó
	public String categoryLabel = null; // A kategória cimkéje
	public String cycleLetter; // a gombelnyomásokkal választgatott betű
	public StringBuffer revealed = null; // Az éppen kiírt szó, a ki nem talált betűk helyén '_'
	public StringBuffer wrongLetters = null; // az eddig tévesnek bizonyult betűk
	public StringBuffer guessedLetters = null; // a játékos által megnyomott összes betű

	public Random random = new Random();
	
	private static final int timePenalties[] = {144, 82, 45, 15}; // másodpercenkénti pontlevonás az első négy percben
	
	public WordGame() {
		// nextInt() % length can be negative, so Math.abs keeps the result in 0..length-1.
		wordIndex = Math.abs(random.nextInt()%words.length);
		// Gives a step from 1 to 20, so nextWord never stays on the same entry unless the step is
		// a multiple of the list length.
		wordStep = Math.abs(random.nextInt()%20) + 1;
	}

	/**
	 * Example for 150000 ms: 150 s gives t=2 full minutes, which cost 144*60 + 82*60 = 13560, and
	 * the 30 s left in minute 2 cost 45*30 = 1350. With a letter score of 0, the result is 18000 -
	 * 14910 = 3090.
	 */
	public int calculateScore(long timeElapsed) { // timeElapsed-ben az eltelt idő ms-ban
		timeElapsed /= 1000; // alakítsuk át másodpercre
		// A negative time is treated as 24 hours, which always drives the score down to the 100
		// floor.
		if(timeElapsed < 0) timeElapsed = 24*3600;
		// Added to whatever guessLetter has already built up since setWord reset the score.
		score += 18000;
		long t = timeElapsed / 60; // idő percekre kerekítve
		for (int i=0; i<t; i++) { // első 4 percre a meghatározott pontlebontás lesz csak jelentős
			score -= penalty(i, 60);
		}
		score -= penalty((int)t, (int)(timeElapsed - t*60)); // és a maradékidőre
		if(score < 100) score = 100;
		return score;
	}

	private static int penalty(int pos, int sec) {
		// A full minute costs 8640, 4920, 2700 and 900 points in minutes 0 to 3, and 600 in every
		// minute after that.
		if(pos < 4) return timePenalties[pos]*sec;
		else return 10*sec; // a 4. perc után másodpercenként 10 pont levonás
	}

	/**
	 * Each character of ch is handled on its own, which lets load replay a whole saved string. The
	 * return value describes only the last letter that was accepted, and it stays 0 if every
	 * character was skipped.
	 */
	public int guessLetter(String ch) {
		int r = 0;
		for(int i=0; i<ch.length(); i++) {
			char c = Character.toUpperCase(ch.charAt(i));
			// Characters outside the accepted alphabet, such as spaces, and letters already
			// guessed are skipped and do not change the score.
			if("ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÖÚÜ".indexOf(c)<0 || guessedLetters.toString().indexOf(c)>=0) continue;
			r = -1;
			for(int j=0; j<currentWord.length(); j++)
				if(currentWord.charAt(j)==c) { revealed.setCharAt(j, c); r = 1; }
			// The check against wrongLetters keeps a letter from being added to the list twice.
			if(r<0 && wrongLetters.toString().indexOf(c)<0) wrongLetters.append(c);
			guessedLetters.append(c);
			if(r>0) {
				// The puzzle is solved when revealed equals currentWord; spaces were copied
				// straight into revealed, so only letters need to be found.
				if(currentWord.equals(revealed.toString())) r = 2;
			} else if(r<0 && wrongLetters.length()>=7) r = -2;
			if(r>0) {
				// The bonus is the same however many times the letter appears in the word.
				score += 104; // ennyivel több pont a helyes betűért
			} else if(r<0) {
				// The penalty grows with the number of misses: the third wrong letter costs 137*3
				// = 411.
				score -= 137 * wrongLetters.length(); // ennyivel kevesebb pont a hibás betűért
			}
		}
		return r; // 0 = nem lehet a pontszámolásba beszámítani 1=folyt. 2=megoldás vége -1=hibás betű -2=túl sok hiba
	}

	public boolean pressKey(int key) {
		// Keys 2 to 9 map to keypadLetters[0] to [7]; any other key is refused.
		if(key<2 || key>9) return false;
		String letters = keypadLetters[key-2];
		int k = 0;
		// Pressing the same key again moves to the next letter of its group and wraps to the
		// start. For key 2 pressed three times from empty, the letters are A, Á, B. A letter from
		// another key is not in this group, so the cycle starts again at the first letter.
		if(cycleLetter.length()>0 && (k=letters.indexOf(cycleLetter))>=0) {
			k++;
			if(k>=letters.length()) k = 0;
		} else k = 0; // másik gomb: az első betűjével kezd
		cycleLetter = letters.substring(k, k+1);
		return true;
	}

	public boolean load(DataInputStream dis) {
		try {
			// The read order must match save: the int index first, then the string of guessed
			// letters.
			setWord(dis.readInt());
			// Replaying the letters rebuilds revealed, wrongLetters and the score from the fresh
			// state that setWord just set.
			guessLetter(dis.readUTF());
			return true;
		} catch(Exception e) { return false; }
	}

	public void nextWord() {
		setWord(wordIndex = (wordIndex+wordStep)%words.length);
	}

	public void save(DataOutputStream dos) {
		try {
			// Only the index and the guessed letters are stored; everything else can be rebuilt
			// from these two values.
			dos.writeInt(currentIndex);
			dos.writeUTF(guessedLetters.toString());
		} catch(Exception e) { }
	}

	private void setWord(int index) {
		// The modulo keeps an out-of-range index read by load within the list.
		currentIndex = index % words.length;
		currentWord = words[currentIndex].toUpperCase();
		revealed = new StringBuffer();
		wrongLetters = new StringBuffer();
		guessedLetters = new StringBuffer();
		// The category is read before the first letter is removed; a first letter other than T, P
		// or L leaves categoryLabel as it was before.
		switch(currentWord.charAt(0)) {
		case 'T':categoryLabel = "CÍM";break;
		case 'P':categoryLabel = "SZEMÉLY";break;
		case 'L':categoryLabel = "HELY";break;
		}
		// Example: "LA BUDAI VÁR" becomes "A BUDAI VÁR" with the label HELY, and the loop below
		// masks it as "_ _____ ___".
		currentWord = currentWord.substring(1);
		for(int i=0; i<currentWord.length(); i++) {
			revealed.append((currentWord.charAt(i)==' ')?' ':'_');
		}
		cycleLetter = "";
		// The score is reset for each new puzzle, so letter points and the later time score count
		// only this word.
		score = 0;
	}

}
